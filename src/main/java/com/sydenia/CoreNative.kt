/*
 * Declares the Kotlin side of the JNI bridge to the native vpn_client library, passing configs and
 * results mostly as strings, several of them named as JSON. The library is loaded in the object's
 * initializer, which Kotlin runs on first access, so every call to an external function follows
 * the load without explicit setup.
 */
package com.sydenia

/** JNI bindings to the native vpn_client core. */
object CoreNative {

  @JvmStatic external fun startWithFd(fd: Int, configJson: String): Int
  @JvmStatic external fun stop()
  @JvmStatic external fun autoSnapshot(): String
  @JvmStatic external fun clearLogs()
  @JvmStatic external fun contourRelayUrl(): String
  @JvmStatic external fun dialPauses(): String
  @JvmStatic external fun latencyMs(): Long
  @JvmStatic external fun lastError(): String
  @JvmStatic external fun reloadRules(configJson: String): String
  @JvmStatic external fun lastFailure(): String
  @JvmStatic external fun logs(): String
  @JvmStatic external fun networkChanged()
  @JvmStatic external fun networkSwitchInPlace(): Boolean
  @JvmStatic external fun nodeVerdict(): String
  @JvmStatic external fun setNetworkAvailable(available: Boolean)
  @JvmStatic external fun setDeviceState(screenOn: Boolean, charging: Boolean, metered: Boolean)
  @JvmStatic external fun setPowerSavingMode(enabled: Boolean)
  @JvmStatic external fun setTrafficSetsDir(dir: String)
  @JvmStatic external fun setUnderlyingDns(serversCsv: String)
  @JvmStatic external fun startProxyTest(configJson: String): Int
  @JvmStatic external fun startProxyTestKeyed(harnessId: String, configJson: String): Int
  @JvmStatic external fun stopProxyTest()
  @JvmStatic external fun stopProxyTestKeyed(harnessId: String)

  @JvmStatic external fun takeAutoFailures(): String
  @JvmStatic external fun tcpPingBatch(endpointsJson: String, timeoutMs: Int, maxConcurrency: Int): String
  @JvmStatic external fun trafficUplink(): Long
  @JvmStatic external fun trafficDownlink(): Long
  @JvmStatic external fun trafficPolicyBypassApps(configJson: String, ownPackage: String): String
  @JvmStatic external fun trafficPolicyStatus(): String
  @JvmStatic external fun udpProbeBatch(outboundsJson: String, timeoutMs: Int, maxConcurrency: Int): String

  @JvmStatic external fun unpackRelease(src: String, dst: String, sha256: String): String

  private const val CORE_LOG_ENV = "RUST_LOG"

  private fun applyCoreLogLevel() {
  }

  init {
    applyCoreLogLevel()
    // This runs after applyCoreLogLevel; if the library cannot be found, System.loadLibrary throws
    // UnsatisfiedLinkError and CoreNative fails to initialise.
    System.loadLibrary("vpn_client")
  }

  /** Excludes a socket from the VPN; returns true when no service is running. */
  @JvmStatic
  fun protectSocket(fd: Int): Boolean = SingBoxVpnService.instance?.protect(fd) ?: true
}
