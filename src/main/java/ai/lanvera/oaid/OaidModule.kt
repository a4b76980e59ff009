package ai.lanvera.oaid

import android.os.Handler
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the device OAID and forwards it to the AppsFlyer SDK for attribution.
 *
 * `forwardToAppsFlyer(timeoutMs)` always resolves with one of the RESULT_* strings and never rejects.
 */
class OaidModule : Module() {

    private val handler = Handler(Looper.getMainLooper())

    override fun definition() = ModuleDefinition {
        Name("Oaid")

        AsyncFunction("forwardToAppsFlyer") { timeoutMs: Int, promise: Promise ->
            val context = appContext.reactContext?.applicationContext
            // Without a context this resolves "error" before any timeout is scheduled.
            if (context == null) {
                promise.resolve(RESULT_ERROR)
                return@AsyncFunction
            }

            // Wrap promise with atomic flag to ignore double-resolve
            val settled = AtomicBoolean(false)
            // Timeout, OAID result, OAID error and a thrown call race; only the first settle
            // resolves, later calls are ignored.
            val settle: (String) -> Unit = { result ->
                if (settled.compareAndSet(false, true)) {
                    promise.resolve(result)
                }
            }
            // Promise should not live more than timeoutMs
            handler.postDelayed({ settle(RESULT_TIMEOUT) }, timeoutMs.toLong())

            try {
                // oaid getter is async, will call either onComplete or onError callbacks
                DeviceID.getOAID(context, object : IGetter {
                    override fun onOAIDGetComplete(result: String?) {
                        val oaid = result?.trim().orEmpty()
                        if (!isUsable(oaid)) {
                            settle(RESULT_UNAVAILABLE)
                            return
                        }
                        // The flag is claimed before forwarding, so the OAID is not passed to
                        // AppsFlyer once the timeout has already resolved.
                        if (settled.compareAndSet(false, true)) {
                            AppsFlyerLib.getInstance().setOaidData(oaid)
                            promise.resolve(RESULT_FORWARDED)
                        }
                    }

                    override fun onOAIDGetError(error: Exception) {
                        settle(RESULT_UNAVAILABLE)
                    }
                })
            } catch (t: Throwable) {
                // A synchronous throw from getOAID still resolves, keeping the never-rejects rule.
                settle(RESULT_ERROR)
            }
        }
    }

    /** Treats empty OAIDs and ones made only of zeros and dashes as absent. */
    private fun isUsable(oaid: String): Boolean {
        if (oaid.isEmpty()) return false
        return oaid.any { it != '0' && it != '-' }
    }

    private companion object {
        // Result codes the promise resolves with
        const val RESULT_FORWARDED = "forwarded"
        const val RESULT_TIMEOUT = "timeout"
        const val RESULT_UNAVAILABLE = "unavailable"
        const val RESULT_ERROR = "error"
    }
}
