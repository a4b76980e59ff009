// Stand-in for the AppsFlyer SDK: it keeps the OAID it is given, where the real SDK would send it
// with its attribution data.
package com.appsflyer

class AppsFlyerLib private constructor() {
  @Volatile var receivedOaid: String? = null
    private set

  fun setOaidData(oaid: String?) {
    receivedOaid = oaid
  }

  companion object {
    private val instance = AppsFlyerLib()

    @JvmStatic fun getInstance(): AppsFlyerLib = instance
  }
}
