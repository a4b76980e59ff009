// Stand-in for the OAID SDK and the device's identifier service behind it: the device's OAID is a
// plain device setting (Settings.Secure "oaid"), and the answer comes asynchronously on the main
// looper, with an error where the device holds none.
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings

interface IGetter {
  fun onOAIDGetComplete(result: String?)

  fun onOAIDGetError(error: Exception)
}

object DeviceID {
  const val OAID_SETTING = "oaid"

  @JvmStatic
  fun getOAID(context: Context, getter: IGetter) {
    Handler(Looper.getMainLooper()).post {
      val oaid = Settings.Secure.getString(context.contentResolver, OAID_SETTING)
      if (oaid == null) getter.onOAIDGetError(IllegalStateException("This device offers no OAID")) else getter.onOAIDGetComplete(oaid)
    }
  }
}
