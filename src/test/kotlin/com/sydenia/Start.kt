/*
 * Drives MainActivity step by step from the text file named by the steps system property and
 * prints everything the app sends back. run registers the headless update-check callback, then
 * handles each line that is neither blank nor a comment: step performs it, the host settles the
 * main looper and service intents, and report prints what changed. report keeps the last activity
 * opened for a result in dialog, and a later consent step answers it. shown holds the
 * notifications and permission requests already handled, so each one is printed or answered once.
 */
package com.sydenia

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The start: MainActivity under Robolectric, with the Dart side and the user's taps played from a steps file
 * (-Dsteps=FILE; README lists the steps). Excluded from the test run. */
@RunWith(RobolectricTestRunner::class)
class Start {
  private lateinit var host: Host
  /**
   * The last activity opened for a result; the next consent step answers it and then clears this
   * field.
   */
  private var dialog: Intent? = null
  private val shown = HashSet<String>()

  @Test
  fun run() {
    host = Host()
    host.onEvent = { println("event: $it") }
    // The Dart side's update-check entry point is callback handle 1.
    FlutterEngine.dartCallbacks[1L] = { engine ->
      println("dart: update check ran in a headless engine")
      engine.dartExecutor.binaryMessenger.send("com.sydenia/update_check", MethodCall("done", null), Host.ignore)
    }
    for (line in File(System.getProperty("steps")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      // The verb is the text up to the first space and rest is everything after it. A line with no
      // space, such as "listen", gets an empty rest.
      step(line.substringBefore(' '), line.substringAfter(' ', ""))
      host.settle()
      report()
    }
  }

  private fun step(verb: String, rest: String) {
    val app = host.app
    when (verb) {
      "call" -> {
        // The limit of three keeps JSON arguments that contain spaces whole. "call vpn start
        // {...}" gives channel com.sydenia/vpn, method start and a JSON object turned into an
        // argument map.
        val parts = rest.split(' ', limit = 3)
        val channel = if ('/' in parts[0]) parts[0] else "com.sydenia/${parts[0]}"
        val args = parts.getOrNull(2)?.let { JSONObject(it) }?.let { o -> o.keys().asSequence().associateWith { o.get(it) } }
        // This flips only after host.call returns, so the callback prints just the replies that
        // arrive late, after "pending" was already reported.
        var returned = false
        val reply = host.call(parts[1], args, channel) { if (returned) println("reply to ${parts[1]}: $it") }
        returned = true
        println("reply: $reply")
      }
      "listen" -> host.listen()
      "intent" -> {
        val o = JSONObject(rest)
        val intent = Intent(o.optString("action", Intent.ACTION_VIEW))
        o.optString("data").takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        // setDataAndType keeps the data set above, because setting the type alone would clear the
        // intent's data.
        o.optString("type").takeIf { it.isNotEmpty() }?.let { intent.setDataAndType(intent.data, it) }
        o.optJSONObject("extras")?.let { e -> e.keys().forEach { intent.putExtra(it, e.getString(it)) } }
        host.controller.newIntent(intent)
      }
      "prefs" -> {
        // The form is "prefs FILE {json}". Booleans are stored as booleans and every number as a
        // long, so 1.5 is stored as 1; anything else is stored as a string.
        val o = JSONObject(rest.substringAfter(' '))
        val edit = app.getSharedPreferences(rest.substringBefore(' '), 0).edit()
        for (key in o.keys()) {
          when (val v = o.get(key)) {
            is Boolean -> edit.putBoolean(key, v)
            is Number -> edit.putLong(key, v.toLong())
            else -> edit.putString(key, v.toString())
          }
        }
        // commit writes synchronously, so the next step already sees these values.
        edit.commit()
      }
      "broadcast" -> app.sendBroadcast(Intent(rest))
      "consent" -> {
        val granted = rest == "grant"
        // A null prepare result makes VpnService.prepare report consent as already given; an
        // Intent means the dialog is still needed.
        ShadowVpnService.setPrepareResult(if (granted) null else Intent())
        // A consent dialog is answered with RESULT_OK or RESULT_CANCELED. Runtime permission
        // requests are skipped here and answered below through onRequestPermissionsResult.
        dialog?.takeIf { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.let { shadowOf(host.activity).receiveResult(it, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
        dialog = null
        shadowOf(host.activity).lastRequestedPermission?.takeIf { shown.add("permissions $it") }?.let { request ->
          if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
          // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, given for every requested
          // permission.
          val results = IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 }
          host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
      }
      "advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(rest.toLong()))
      "crash" -> Thread { throw RuntimeException(rest) }.apply { start(); join() }
      else -> println("unknown step: $verb")
    }
  }

  private fun report() {
    host.toDart.forEach { println("to dart: $it") }
    host.toDart.clear()
    while (true) {
      // Drains the activities started for a result and keeps the last one as the dialog that the
      // consent step answers.
      val opened = shadowOf(host.activity).nextStartedActivityForResult ?: break
      println("opened for result ${opened.requestCode}: ${opened.intent}")
      dialog = opened.intent
    }
    // Skips the intent just kept as dialog, so the same activity is not printed a second time.
    while (true) (shadowOf(host.app).nextStartedActivity ?: break).let { if (it !== dialog) println("opened: $it") }
    val nm = host.app.getSystemService(NotificationManager::class.java)
    for (n in shadowOf(nm).allNotifications) {
      val text = "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
      // Keyed by title and text, so a notification that is posted again unchanged is printed only
      // once.
      if (shown.add("notification $text")) println("notification: $text")
    }
  }
}
