/*
 * Robolectric tests that drive MainActivity's method channels through a Host wrapper. Each test
 * calls a method by name, sometimes on another channel or with a callback for a late answer. It
 * then checks the reply, the activity that was opened, the stored preferences or the core's
 * snapshot. Unclaimed methods answer "notImplemented", and toDart records each call the app sent
 * to Dart as channel, method and argument.
 */
package com.sydenia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Lazy, so tests that launch their own activity through launched never build the default one.
   */
  private val host by lazy { Host() }

  /**
   * Takes the next started activity from the app's queue, so each call sees a newer one.
   */
  private fun opened() = shadowOf(host.app).nextStartedActivity

  /**
   * setup takes the activity through create, start and resume with the given launch intent.
   */
  private fun launched(intent: Intent) = Host(Robolectric.buildActivity(MainActivity::class.java, intent).setup())

  @Test
  fun batteryOptimisation() {
    // The app starts out optimized; once the shadow power manager lists the package as ignoring
    // optimizations, the same call answers false.
    assertEquals(true, host.call("isBatteryOptimized"))
    assertEquals(true, host.call("requestBatteryOptimization"))
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened().action)
    shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals(false, host.call("isBatteryOptimized"))
    host.call("openBatteryOptimizationSettings")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened().action)
  }

  @Test
  fun notificationPermissionAndSettings() {
    var granted: Any? = null
    // The answer only arrives after the permission result, so a callback catches it. The request
    // code must be 1002, and 0 in the grant array is PERMISSION_GRANTED.
    host.call("requestNotificationPermission", waitMs = 50) { granted = it }
    val request = shadowOf(host.activity).lastRequestedPermission
    host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
    assertEquals(1002 to true, request.requestCode to granted)
    assertEquals(true, host.call("areNotificationsAllowed"))
    host.call("openNotificationSettings")
    assertEquals(host.app.packageName, opened().getStringExtra("android.provider.extra.APP_PACKAGE"))
  }

  @Test
  fun installPermission() {
    assertEquals(false, host.call("canInstallPackages"))
    shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, host.call("canInstallPackages"))
    host.call("openInstallPermissionSettings")
    assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", opened().action)
  }

  @Test
  fun installUpdateRecordsTheInstallerOutcome() {
    // No path answers not_started, a non-APK file answers invalid_apk and a real APK answers
    // started. The broadcast then delivers a storage failure with its message, as the installer
    // would.
    assertEquals("not_started", host.call("installUpdate"))
    assertEquals("invalid_apk", host.call("installUpdate", mapOf("path" to "pom.xml")))
    assertEquals("started", host.call("installUpdate", mapOf("path" to "target/update-2.0.0.apk")))
    host.app.sendBroadcast(
      Intent(host.app, UpdateInstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "disk full"),
    )
    host.settle()
    // Each result is handed over once. The install result comes as the raw outcome string, and the
    // update result as a map with the versions installUpdate recorded and the failure given as
    // outcome and reason.
    assertEquals("failed:storage", host.call("takeUpdateInstallResult"))
    assertNull(host.call("takeUpdateInstallResult"))
    assertEquals(mapOf("outcome" to "failed", "from" to "1.0.0", "to" to "2.0.0", "reason" to "storage", "message" to "disk full"), host.call("takeUpdateResult"))
    assertNull(host.call("takeUpdateResult"))
    host.call("installUpdate", mapOf("path" to "target/resources.ap_"))
    assertEquals("installed", (host.call("takeUpdateResult") as Map<*, *>)["outcome"])
  }

  @Test
  fun updateCheckRunsTheDartCallbackPeriodicallyUnlessPolling() {
    val engines = mutableListOf<FlutterEngine>()
    // Callback handle 7 records each engine it runs in and at once sends done on the update_check
    // channel.
    FlutterEngine.dartCallbacks[7L] = { engine ->
      engines += engine
      engine.dartExecutor.binaryMessenger.send("com.sydenia/update_check", MethodCall("done", null), Host.ignore)
    }
    host.call("setUpdateCheckHandle", mapOf("handle" to 7))
    host.call("setPolling", mapOf("polling" to true))
    // Twelve idle hours while polling is on start no engine.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12))
    host.settle()
    assertEquals(0, engines.size)
    host.call("setPolling", mapOf("polling" to false))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12))
    // After polling stops, the test waits up to 5000 ms for the one engine started to be destroyed
    // after its done.
    host.settle(5000) { engines.singleOrNull()?.destroyed == true }
    assertEquals(1, engines.size)
  }

  @Test
  fun backgroundPollHandleIsStored() {
    host.call("setBackgroundPollHandle", mapOf("handle" to 42L))
    assertEquals(42L, host.app.getSharedPreferences("sydenia_background_poll", 0).getLong("callback_handle", 0))
  }

  @Test
  fun legacyAppIsFoundAndUninstalled() {
    // The legacy package is this package plus ".legacy". Uninstalling opens a dialog under request
    // code 1003 and answers removed once the package is gone and the result is OK.
    assertEquals(false, host.call("legacyAppInstalled"))
    val pm = shadowOf(host.app.packageManager)
    pm.installPackage(PackageInfo().apply { packageName = "com.sydenia.legacy" })
    assertEquals(true, host.call("legacyAppInstalled"))
    var answer: Any? = null
    host.call("uninstallLegacyApp", waitMs = 50) { answer = it }
    val dialog = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(1003, dialog.requestCode)
    pm.deletePackage("com.sydenia.legacy")
    shadowOf(host.activity).receiveResult(dialog.intent, Activity.RESULT_OK, null)
    assertEquals("removed", answer)
  }

  @Test
  fun deepLinkIsHandedOverOnce() {
    val host = launched(Intent(Intent.ACTION_VIEW, Uri.parse("sydenia://connect?key=1")))
    // The launch link is handed over once. Of the two later links, only the sydenia one sends a
    // deepLinkAvailable notice, and it becomes the next link taken.
    assertEquals("sydenia://connect?key=1", host.call("getInitialDeepLink"))
    assertNull(host.call("getInitialDeepLink"))
    host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/")))
    host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("sydenia://b")))
    assertEquals(listOf("com.sydenia/vpn deepLinkAvailable true"), host.toDart)
    assertEquals("sydenia://b", host.call("getInitialDeepLink"))
  }

  @Test
  fun sharedTextIsHandedOverOnce() {
    fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    val host = launched(share("vless://a"))
    // Shared text follows the same take-once rule on the shared channel, with a sharedAvailable
    // notice for text that arrives later.
    assertEquals("vless://a", host.call("takeShared", channel = "com.sydenia/shared"))
    assertNull(host.call("takeShared", channel = "com.sydenia/shared"))
    host.controller.newIntent(share("vless://b"))
    assertEquals(listOf("com.sydenia/shared sharedAvailable true"), host.toDart)
    assertEquals("vless://b", host.call("takeShared", channel = "com.sydenia/shared"))
  }

  @Test
  fun screenChannelFeedsTheCoreDeviceState() {
    // A screen-off broadcast after watchScreen shows up as screenOn false in the core snapshot;
    // other methods on that channel are not implemented.
    assertEquals(true, host.call("watchScreen", channel = "com.sydenia/screen"))
    host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
    host.settle()
    assertTrue(host.call("autoSnapshot").toString().contains("\"screenOn\":false"))
    assertEquals("notImplemented", host.call("other", channel = "com.sydenia/screen"))
  }

  @Test
  fun crashReportIsHandedOverOnce() {
    host.settle()
    // The exception on a second thread reaches the installed handler, which saves the report that
    // takeLastCrash then hands over once.
    Thread { throw IllegalStateException("boom") }.apply { start(); join() }
    assertTrue(host.call("takeLastCrash").toString().contains("java.lang.IllegalStateException: boom"))
    assertNull(host.call("takeLastCrash"))
  }

  @Test
  fun installedAppsAndAndroidId() {
    // Only this app has a launcher activity in the test package manager.
    assertEquals(listOf(mapOf("label" to "Sydenia", "package" to "com.sydenia")), host.call("getInstalledApps"))
    Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
    assertEquals("a1b2", host.call("getAndroidId"))
  }

  @Test
  fun delegateHandlersClaimTheirCalls() {
    // dialPauses is empty at first. An invalid rules config returns its error and shows in the
    // policy status until "{}" loads. The bypass list puts this app's package before those in the
    // config.
    assertEquals("[]", host.call("dialPauses"))
    assertEquals("rules: not a JSON object", host.call("reloadRules", mapOf("config" to "x")))
    assertTrue(host.call("trafficPolicyStatus").toString().startsWith("""{"rulesLoaded":false,"error":"rules: not a JSON object""""))
    assertEquals("ok", host.call("reloadRules", mapOf("config" to "{}")))
    assertEquals("""["com.sydenia","org.a"]""", host.call("trafficPolicyBypassApps", mapOf("config" to """{"bypass_apps": ["org.a"]}""")))
    host.call("setPowerSavingMode", mapOf("enabled" to true))
    assertTrue(host.call("autoSnapshot").toString().contains("\"powerSaving\":true"))
    // unpackRelease is checked against the SHA-256 of the compressed file. A match writes the
    // unpacked text and answers "", while a wrong digest answers a mismatch message with the real
    // digest.
    val src = File.createTempFile("release", ".gz").apply { GZIPOutputStream(outputStream()).use { it.write("core".toByteArray()) } }
    val dst = File(src.path + ".out")
    val sha = MessageDigest.getInstance("SHA-256").digest(src.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals("", host.call("unpackRelease", mapOf("src" to src.path, "dst" to dst.path, "sha256" to sha)))
    assertEquals("core", dst.readText())
    assertEquals("sha256 mismatch: $sha", host.call("unpackRelease", mapOf("src" to src.path, "dst" to dst.path, "sha256" to "00")))
    assertEquals("notImplemented", host.call("unknownCall"))
  }
}
