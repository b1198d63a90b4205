/*
 * Robolectric tests for the VPN method channel, the status event stream, the service, the boot and
 * package receivers and the core bridge, each driven through a Host. connected() grants consent,
 * listens for events, starts an attempt and waits until a connected event appears. statuses and
 * status read the "status" key of each event map. After every test, stopService stops and forgets
 * the service singleton and empties the core logs and pending events, so nothing carries over into
 * the next test. Integers sent over the channel come back as Long, so attemptId 5 is reported as
 * 5L.
 */
package com.sydenia

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTest {
  /**
   * Includes relay_url so that coreDiagnostics can check that contourRelayUrl returns it from the
   * running core.
   */
  private val config = """{"relay_url": "https://relay.test/x", "outbounds": []}"""

  /**
   * With consent already given, start answers "starting" instead of "requesting_permission".
   * settle then waits up to its default 300 ms for a connected event.
   */
  private fun connected(attemptId: Int = 5): Host {
    ShadowVpnService.setPrepareResult(null)
    return Host().apply {
      listen()
      assertEquals("starting", call("start", mapOf("config" to config, "serverName" to "A", "attemptId" to attemptId)))
      settle { "connected" in events.toString() }
    }
  }

  /**
   * Assumes every event is a map; any other event makes the cast throw.
   */
  private fun statuses(host: Host) = host.events.map { (it as Map<*, *>)["status"] }

  /**
   * Throws when no event has arrived yet.
   */
  private fun status(host: Host) = statuses(host).last()

  private fun prefs(host: Host) = host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

  @After
  fun stopService() {
    // Stops through the instance before clearing it, otherwise the running service could not be
    // reached.
    SingBoxVpnService.instance?.stopVpn()
    SingBoxVpnService.instance = null
    CoreNative.clearLogs()
    SingBoxVpnService.pendingEvents.clear()
  }

  @Test
  fun startsWithConsentGrantedAndReportsStatus() {
    val host = connected()
    // Index 1, because events[0] is the "connecting" status that comes before "connected".
    assertEquals(mapOf("status" to "connected", "attemptId" to 5L, "serverName" to "A"), host.events[1])
    assertEquals("connected", host.call("getStatus"))
    assertEquals(5L, host.call("getActiveAttemptId"))
    // Moves main-looper time forward by 3 s, and getConnectedFor then reports 3000 ms, so it
    // follows that clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(3000L, host.call("getConnectedFor"))
    assertEquals(false, host.call("hasUnderlyingNetwork"))
    val cm = host.app.getSystemService(ConnectivityManager::class.java)!!
    // Only after onAvailable reaches the registered callbacks does hasUnderlyingNetwork turn true
    // and underlyingNetwork describe the active network.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    assertEquals(true, host.call("hasUnderlyingNetwork"))
    assertEquals(mapOf("transport" to "cellular", "metered" to true), host.call("underlyingNetwork"))
  }

  @Test
  fun consentDialogStartsTheStagedAttemptOrReportsDenial() {
    val host = Host().apply { listen() }
    assertEquals("requesting_permission", host.call("start", mapOf("config" to config, "attemptId" to 1)))
    // An untagged start leaves the staged tagged attempt in place.
    assertEquals("requesting_permission", host.call("start", mapOf("config" to "{}")))
    // The denial below carries attemptId 1, which shows that the untagged start did not replace
    // the staged attempt.
    val dialog = shadowOf(host.activity).nextStartedActivityForResult.intent
    shadowOf(host.activity).receiveResult(dialog, Activity.RESULT_CANCELED, null)
    assertEquals(mapOf("status" to "permission_denied", "attemptId" to 1L), host.events.last())
    // A start made after the denial stages attempt 2. Granting the same dialog then runs that
    // attempt, giving permission_granted, connecting and connected.
    host.call("start", mapOf("config" to config, "attemptId" to 2))
    ShadowVpnService.setPrepareResult(null)
    shadowOf(host.activity).receiveResult(dialog, Activity.RESULT_OK, null)
    host.settle { "connected" in host.events.toString() }
    assertEquals(listOf("permission_denied", "permission_granted", "connecting", "connected"), statuses(host))
    assertEquals(2L, host.call("getActiveAttemptId"))
  }

  @Test
  fun stopLeavesOtherAttemptsAndReconnectRestarts() {
    val host = connected(5)
    // attemptId 4 does not match the active attempt 5, so the stop is ignored.
    host.call("stop", mapOf("attemptId" to 4))
    assertEquals("connected", host.call("getStatus"))
    assertEquals("reconnecting", host.call("reconnect"))
    host.settle()
    assertEquals(listOf("connecting", "connected", "connecting", "connected"), statuses(host))
    // A matching id answers "stopping", and getStatus already reads "disconnected".
    assertEquals("stopping", host.call("stop", mapOf("attemptId" to 5)))
    assertEquals("disconnected", host.call("getStatus"))
    // A stop of the attempt still waiting for consent drops it.
    ShadowVpnService.setPrepareResult(Intent())
    // A non-null prepare result means there is no consent, so attempt 9 stays staged until the
    // stop drops it.
    host.call("start", mapOf("config" to config, "attemptId" to 9))
    assertEquals("stopping", host.call("stop", mapOf("attemptId" to 9)))
    assertEquals(mapOf("status" to "disconnected", "attemptId" to 9L), host.events.last())
  }

  @Test
  fun tileActionIsTakenOnceAndDisconnectStops() {
    val launch = Intent(Intent.ACTION_MAIN).putExtra("tile_action", "manual_connect")
    val host = Host(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
    // The launch intent's tile_action is handed out once; the second read gets null.
    assertEquals("manual_connect", host.call("getPendingTileAction"))
    assertNull(host.call("getPendingTileAction"))
    val vpn = connected()
    // An action that arrives while running stops the VPN and also forwards "tileAction disconnect"
    // to Dart.
    vpn.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("tile_action", "disconnect"))
    vpn.settle()
    assertEquals("disconnected", status(vpn))
    assertEquals(listOf("com.sydenia/vpn tileAction disconnect"), vpn.toDart)
  }

  @Test
  fun statusEventsStopWhenDartCancels() {
    val host = connected()
    // Once the stream is cancelled, no further events arrive. The last seen status stays connected
    // while getStatus reports disconnected.
    host.messenger.cancel("com.sydenia/events")
    host.call("stop")
    assertEquals("connected", status(host))
    assertEquals("disconnected", host.call("getStatus"))
  }

  @Test
  fun prepareAsksForConsentOnlyWithoutIt() {
    val host = Host()
    assertEquals("requesting", host.call("prepare"))
    // The consent dialog is opened with request code 1001.
    assertEquals(1001, shadowOf(host.activity).nextStartedActivityForResult.requestCode)
    ShadowVpnService.setPrepareResult(null)
    assertEquals("granted", host.call("prepare"))
  }

  @Test
  fun linkNoticeTitlesTheNotification() {
    val host = connected()
    val nm = host.app.getSystemService(NotificationManager::class.java)
    fun title() = shadowOf(nm).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    host.call("setLinkNotice", mapOf("title" to "Slow link"))
    assertEquals("Slow link", title())
    // A blank title falls back to the server name, "A".
    host.call("setLinkNotice", mapOf("title" to " "))
    assertEquals("A", title())
  }

  @Test
  fun trafficCountsWhatReachesTheTunnel() {
    val host = connected()
    // Bytes written into the tunnel device count as uplink. The sleep gives them time to be read.
    // Latency stays -1 in this case.
    File(ShadowTunBuilder.device!!.path).writeBytes(ByteArray(1200))
    Thread.sleep(200)
    assertEquals(mapOf("uplink" to 1200L, "downlink" to 0L, "latency" to -1L), host.call("getTraffic"))
  }

  @Test
  fun logsMergeInTimeOrderAndClear() {
    val host = connected()
    val logs = host.call("getLogs") as List<*>
    // App and core entries merge in time order, so the app's line about attempt 5 comes before the
    // core's start line.
    assertTrue(logs[0].toString().endsWith("[INFO] Подключение к A (попытка 5)"))
    assertTrue(logs[1].toString().contains(" core started on fd "))
    assertEquals(true, host.call("clearLogs"))
    assertEquals(emptyList<String>(), host.call("getLogs"))
  }

  @Test
  fun coreDiagnosticsAnswerFromTheRunningCore() {
    val host = connected()
    assertEquals("https://relay.test/x", host.call("contourRelayUrl"))
    assertEquals("unknown", host.call("nodeVerdict"))
    // Binds a free port and closes it at once, which leaves a port that refuses connections. Its
    // failure is queued as "host:port" and can be taken only once.
    val closed = ServerSocket(0).use { it.localPort }
    host.call("tcpPingBatch", mapOf("endpoints" to """[{"host": "localhost", "port": $closed}]""", "timeoutMs" to 500))
    assertEquals("""["localhost:$closed"]""", host.call("takeAutoFailures"))
    assertNull(host.call("takeAutoFailures"))
    assertTrue((host.call("autoSnapshot") as String).startsWith("""{"running":true,"network":true"""))
  }

  @Test
  fun refusedConfigEndsInErrorAndIsCollectedOnce() {
    ShadowVpnService.setPrepareResult(null)
    val host = Host().apply { listen() }
    host.call("start", mapOf("config" to "not json", "attemptId" to 3))
    host.settle()
    // "not json" is refused with the message "config: not a JSON object", and the error event
    // carries attemptId 3.
    assertEquals(mapOf("status" to "error", "attemptId" to 3L, "message" to "config: not a JSON object"), host.events.last())
    assertEquals("config: not a JSON object", host.call("lastError"))
    val failure = """{"code":2,"error":"config: not a JSON object"}"""
    // takeConnectFailures hands out the queue once. lastConnectFailure still returns the latest
    // failure afterwards, and collectConnectFailure leaves the queue empty.
    assertEquals("[$failure]", host.call("takeConnectFailures"))
    assertNull(host.call("takeConnectFailures"))
    assertEquals(failure, host.call("lastConnectFailure"))
    host.call("collectConnectFailure")
    assertNull(host.call("takeConnectFailures"))
  }

  @Test
  fun probesMeasureLocalSockets() {
    val host = Host()
    ServerSocket(0).use { tcp ->
      val closed = ServerSocket(0).use { it.localPort }
      val endpoints = """[{"host": "localhost", "port": ${tcp.localPort}}, {"host": "localhost", "port": $closed}]"""
      // The answer is a JSON array of results in endpoint order: a number for the listening port
      // and -1 for the closed one.
      val answer = host.call("tcpPingBatch", mapOf("endpoints" to endpoints, "timeoutMs" to 1000, "concurrency" to 1)) as String
      assertTrue(answer, Regex("""\[\d+,-1]""").matches(answer))
    }
    DatagramSocket(0).use { udp ->
      Thread { DatagramPacket(ByteArray(8), 8).let { udp.receive(it); udp.send(it) } }.start()
      val outbounds = """[{"server": "localhost", "server_port": ${udp.localPort}}, {"server": "localhost", "server_port": 9}]"""
      val answer = host.call("udpProbeBatch", mapOf("outbounds" to outbounds, "timeoutMs" to 300)) as String
      assertTrue(answer, Regex("""\[\d+,-1]""").matches(answer))
    }
  }

  @Test
  fun proxyTestsRunUntilStopped() {
    val host = Host()
    val replies = mutableListOf<Any?>()
    // startProxyTest replies only when stopped, so host.call returns "pending" after 100 ms and
    // onReply records the late reply.
    host.call("startProxyTest", mapOf("config" to "{}"), waitMs = 100) { replies += "default $it" }
    host.call("startProxyTest", mapOf("config" to "{}", "harnessId" to "k"), waitMs = 100) { replies += "k $it" }
    // A second start under the same harnessId "k" is answered -1 at once.
    assertEquals(-1, host.call("startProxyTest", mapOf("config" to "{}", "harnessId" to "k")))
    assertEquals(true, host.call("stopProxyTest", mapOf("harnessId" to "k")))
    // Stopping "k" replies 0 to k only; the default harness keeps running until stopProxyTest is
    // called without an id.
    assertEquals(listOf("k 0"), replies)
    assertEquals(true, host.call("stopProxyTest"))
    assertEquals(listOf("k 0", "default 0"), replies)
    assertEquals("error NO_CONFIG: Config is required", host.call("startProxyTest"))
  }

  @Test
  fun bootReceiverSkipsAsksOrStarts() {
    val host = Host().apply { listen() }
    val prefs = prefs(host)
    val nm = host.app.getSystemService(NotificationManager::class.java)
    // Sends the broadcast and then settles, so both the receiver and any service intent it starts
    // get to run.
    fun boot() = host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { host.settle() }
    boot()
    // With connect-on-boot off, nothing is posted.
    assertEquals(0, shadowOf(nm).size())
    prefs.edit().putBoolean("flutter.vpn_connect_on_boot", true).commit()
    boot()
    // Connect-on-boot is on but no config is saved, so notification 8 offers a manual_connect tile
    // action.
    assertEquals("manual_connect", shadowOf(nm).getNotification(8).contentIntent.let { shadowOf(it).savedIntent.getStringExtra("tile_action") })
    prefs.edit().putString("flutter.last_vpn_config", config).putString("flutter.last_vpn_server_name", "B").commit()
    boot()
    // A config is saved but consent is missing, so no status event arrives.
    assertEquals(emptyList<Any>(), host.events)
    ShadowVpnService.setPrepareResult(null)
    boot()
    // With consent, the boot start connects with no attemptId, using the saved server name B.
    assertEquals(mapOf("status" to "connected", "attemptId" to null, "serverName" to "B"), host.events.last())
  }

  @Test
  fun packageReplacedRestoresTheSavedSession() {
    ShadowVpnService.setPrepareResult(null)
    val host = Host().apply { listen() }
    prefs(host).edit()
      .putBoolean("flutter.vpn_restore_enabled", true).putString("flutter.last_vpn_config", config)
      .putString("flutter.last_vpn_server_name", "C").commit()
    host.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    host.settle()
    assertEquals(mapOf("status" to "connected", "attemptId" to null, "serverName" to "C"), host.events.last())
  }

  @Test
  fun accessCutoffStopsTheVpnOnceItHasPassed() {
    val host = connected()
    val prefs = prefs(host)
    // A cutoff of Long.MAX_VALUE is never reached, so after 15 minutes of looper time the VPN is
    // still connected.
    prefs.edit().putLong("flutter.access_cutoff_at", Long.MAX_VALUE).commit()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
    host.settle()
    assertEquals("connected", host.call("getStatus"))
    // A cutoff of 1 ms after the epoch has already passed, so the next check stops the VPN.
    prefs.edit().putLong("flutter.access_cutoff_at", 1L).commit()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
    host.settle { host.call("getStatus") == "disconnected" }
    assertEquals("disconnected", status(host))
  }

  @Test
  fun protectSocketExcludesOnlyWhileTheServiceRuns() {
    // With no service created the call answers true; once SingBoxVpnService has been created it
    // answers false.
    assertEquals(true, CoreNative.protectSocket(3))
    Robolectric.buildService(SingBoxVpnService::class.java).create()
    assertEquals(false, CoreNative.protectSocket(3))
  }
}
