/*
 * Runs the device tunnel as a foreground VPN service. Start, restore and reconnect intents all
 * lead to connect, which tears down any earlier session, establishes a TUN interface and starts
 * the native core on its descriptor. Stop and revoke go through stopVpn. Status events
 * (connecting, connected, error, disconnected) go to Dart through the shared stateListener sink.
 * While connected, a default-network callback feeds network availability and DNS changes to the
 * core, and teardown is where the callback, the core and the descriptor are all released.
 */
package com.sydenia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.flutter.plugin.common.EventChannel
import java.net.InetAddress
import unnamed.AppLogger
import unnamed.ConnectFailureLog
import unnamed.NotificationBuilder

/** The tunnel: establishes the TUN device and runs the native core on it in the foreground. */
class SingBoxVpnService : VpnService() {
  companion object {
    const val ACTION_START = "com.sydenia.START"
    const val ACTION_RESTORE = "com.sydenia.RESTORE"
    const val ACTION_STOP = "com.sydenia.STOP"
    const val ACTION_RECONNECT = "com.sydenia.RECONNECT"
    private const val CHANNEL = "sydenia_vpn"
    private const val NOTIFICATION_ID = 1

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so an
     * older instance's destroy cannot unset a newer one.
     */
    @Volatile var instance: SingBoxVpnService? = null
    @Volatile var stateListener: EventChannel.EventSink? = null
    @Volatile var hasUnderlyingNetwork = false

    /** Time-prefixed service events that getLogs merges with the core's lines; the oldest go first. */
    val pendingEvents = ArrayDeque<String>()
  }

  @Volatile var vpnRunning = false
  var connectedSince = 0L
  /**
   * The attempt id of the last connect, or null after a restore or a start without one; every
   * emitted event carries it.
   */
  var activeAttemptId: Long? = null
  var linkNotice: String? = null
  var uplinkBytes = 0L
  var downlinkBytes = 0L
  private var serverName = ""
  /**
   * The config of the last connect, kept so ACTION_RECONNECT can start it again.
   */
  private var config: String? = null
  private var tun: ParcelFileDescriptor? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onDestroy() {
    teardown()
    if (instance === this) instance = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> connect(
        intent.getStringExtra("config"),
        intent.getStringExtra("serverName") ?: "",
        if (intent.hasExtra("attemptId")) intent.getLongExtra("attemptId", 0L) else null,
      )
      ACTION_RESTORE -> {
        // The Flutter shared_preferences plugin keeps its values in this file under keys prefixed
        // "flutter.", so these are the values Dart saved.
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        connect(prefs.getString("flutter.last_vpn_config", null), prefs.getString("flutter.last_vpn_server_name", "") ?: "", null)
      }
      ACTION_STOP -> {
        val attemptId = if (intent.hasExtra("attemptId")) intent.getLongExtra("attemptId", 0L) else null
        // A stop for an earlier attempt leaves the current one running.
        if (attemptId == null || attemptId == activeAttemptId || activeAttemptId == null) stopVpn()
      }
      // Reuses the last config, server name and attempt id; with no config saved, the intent does
      // nothing.
      ACTION_RECONNECT -> config?.let { connect(it, serverName, activeAttemptId) }
    }
    // START_NOT_STICKY: a killed service is not recreated on its own, so bringing it back takes a
    // new intent such as ACTION_RESTORE.
    return START_NOT_STICKY
  }

  /**
   * The system calls this when it takes the VPN away, for example when another VPN starts; it is
   * handled like a user stop.
   */
  override fun onRevoke() {
    stopVpn()
    super.onRevoke()
  }

  /**
   * Going to the foreground comes first, so the service is in the foreground even on paths that
   * fail. teardown then stops any earlier core and closes its TUN before the new config and
   * attempt id are recorded, so every event after that point carries the new attempt.
   */
  private fun connect(config: String?, serverName: String, attemptId: Long?) {
    getSystemService(NotificationManager::class.java)!!
      .createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
    this.serverName = serverName
    startForeground(NOTIFICATION_ID, notification("Подключение…"))
    teardown()
    this.config = config
    activeAttemptId = attemptId
    AppLogger.log("INFO", "Подключение к $serverName (${attemptText(attemptId)})")
    emit("connecting")
    if (config == null) return fail("no saved config")
    val fd = runCatching {
      Builder().setSession(serverName.ifEmpty { "VPN" })
        .addAddress(InetAddress.getByName("172.19.0.1"), 30)
        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        .establish()
    }.getOrNull() ?: return fail("establish failed: VPN permission missing")
    // The descriptor is stored before the core starts, so a failed start still has it closed by
    // the teardown inside fail.
    tun = fd
    if (CoreNative.startWithFd(fd.fd, config) != 0) return fail(CoreNative.lastError())
    vpnRunning = true
    connectedSince = SystemClock.elapsedRealtime()
    watchNetwork()
    emit("connected", "serverName" to serverName)
    updateNotification()
  }

  private fun attemptText(attemptId: Long?) = if (attemptId == null) "без попытки" else "попытка $attemptId"

  private fun fail(message: String) {
    ConnectFailureLog.collect()
    AppLogger.log("ERROR", "Не удалось подключиться: $message")
    emit("error", "message" to message)
    shutdown()
  }

  /**
   * wasActive is read before shutdown clears the state. A second stop, or a stop with nothing
   * running, still stops the service but emits no disconnected event.
   */
  fun stopVpn() {
    val wasActive = vpnRunning || tun != null
    shutdown()
    if (wasActive) {
      AppLogger.log("INFO", "VPN отключён")
      emit("disconnected")
    }
  }

  private fun shutdown() {
    teardown()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun teardown() {
    // unregisterNetworkCallback throws for a callback that is not registered, and runCatching lets
    // teardown continue. The callback goes first, so no network events reach a core that is
    // stopping, and the core stops before the descriptor it was given is closed.
    networkCallback?.let { runCatching { getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(it) } }
    networkCallback = null
    CoreNative.stop()
    tun?.close()
    tun = null
    vpnRunning = false
    connectedSince = 0L
  }

  private fun watchNetwork() {
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        hasUnderlyingNetwork = true
        CoreNative.setNetworkAvailable(true)
        CoreNative.networkChanged()
      }

      override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        CoreNative.setUnderlyingDns(linkProperties.dnsServers.joinToString(",") { it.hostAddress ?: "" })
      }

      override fun onLost(network: Network) {
        hasUnderlyingNetwork = false
        CoreNative.setNetworkAvailable(false)
      }
    }
    // Follows the system default network, so a switch to a new network arrives as onAvailable for
    // that network.
    getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(callback)
    networkCallback = callback
  }

  private fun emit(status: String, vararg extra: Pair<String, Any?>) {
    stateListener?.success(mapOf("status" to status, "attemptId" to activeAttemptId, *extra))
  }

  private fun notification(text: String) = NotificationBuilder(this, CHANNEL).apply {
    notification.icon = android.R.drawable.ic_lock_lock
    title = NotificationBuilder.textOf(linkNotice ?: serverName.ifEmpty { "VPN" })
    this.text = NotificationBuilder.textOf(text)
    packageManager.getLaunchIntentForPackage(packageName)?.let {
      contentIntent = PendingIntent.getActivity(this@SingBoxVpnService, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }
  }.build()

  /**
   * Reposts under the foreground id, replacing the connecting notification; it does nothing unless
   * the core is running.
   */
  fun updateNotification() {
    if (!vpnRunning) return
    getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification("Подключено"))
  }
}
