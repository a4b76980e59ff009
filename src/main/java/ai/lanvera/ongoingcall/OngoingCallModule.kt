/*
 * Exposes an Expo native module that starts and stops OngoingCallService and forwards a hang-up
 * broadcast to JavaScript as the onHangUp event. The receiver is registered when the module is
 * created and unregistered when it is destroyed, with the receiver field shared between these two
 * steps.
 */
package ai.lanvera.ongoingcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OngoingCallModule : Module() {
    private var receiver: BroadcastReceiver? = null

    private val context: Context?
        get() = appContext.reactContext?.applicationContext

    override fun definition() = ModuleDefinition {
        Name("OngoingCall")

        // Sent when the hang-up broadcast is received.
        Events("onHangUp")

        OnCreate { listen() }
        OnDestroy { unlisten() }

        // Returns false when there is no React context, and otherwise returns the result of
        // OngoingCallService.start.
        Function("start") { title: String, accent: String, duration: String, startedAt: String ->
            context?.let { OngoingCallService.start(it, title, accent, duration, startedAt) } ?: false
        }

        Function("stop") {
            context?.let { OngoingCallService.stop(it) }
        }
    }

    private fun listen() {
        // Without a context nothing is registered, so a later unlisten does nothing.
        val ctx = context ?: return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = sendEvent("onHangUp", emptyMap<String, Any>())
        }
        // RECEIVER_NOT_EXPORTED: other apps cannot deliver this broadcast.
        val filter = IntentFilter("ai.lanvera.ongoingcall.HANG_UP")
        // The registerReceiver overload that takes an export flag exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(r, filter)
        }
        receiver = r
    }

    private fun unlisten() {
        receiver?.let { r ->
            receiver = null
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered.
            try { context?.unregisterReceiver(r) } catch (_: IllegalArgumentException) {}
        }
    }
}
