package com.sydenia

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host's part for the tests and the start: the Dart side over the Flutter stand-in's channels, the
 * main looper, and the service intents that Robolectric only records, delivered to one SingBoxVpnService. */
class Host(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
  val activity: MainActivity = controller.get()
  val app = activity.application
  val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
  val events = CopyOnWriteArrayList<Any?>()
  val toDart = CopyOnWriteArrayList<String>()
  var onEvent: (Any?) -> Unit = {}
  private var startId = 0

  init {
    messenger.dartSide = { channel, call -> toDart += "$channel ${call.method} ${call.arguments}" }
  }

  fun listen() = messenger.listen("com.sydenia/events", object : EventChannel.EventSink {
    override fun success(event: Any?) { events += event; onEvent(event) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode: $errorMessage")
    override fun endOfStream() = success("end")
  })

  /** Calls as Dart does; the reply is the value, "error CODE: message", "notImplemented", or "pending". */
  fun call(method: String, args: Map<String, Any?>? = null, channel: String = "com.sydenia/vpn", waitMs: Long = 5000, onReply: (Any?) -> Unit = {}): Any? {
    var reply: Any? = "pending"
    var done = false
    val answer = { value: Any? -> reply = value; done = true; onReply(value) }
    messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
      override fun success(result: Any?) = answer(result)
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode: $errorMessage")
      override fun notImplemented() = answer("notImplemented")
    })
    settle(waitMs) { done }
    return reply
  }

  /** Runs the main looper and delivers service intents until `until` holds or waitMs has passed. */
  fun settle(waitMs: Long = 300, until: () -> Boolean = { false }) {
    val end = System.nanoTime() + waitMs * 1_000_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      deliverServiceIntents()
      if (until()) return
      Thread.sleep(5)
    } while (System.nanoTime() < end)
  }

  companion object {
    val ignore = object : MethodChannel.Result {
      override fun success(result: Any?) {}
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
      override fun notImplemented() {}
    }
  }

  private fun deliverServiceIntents() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val service = SingBoxVpnService.instance ?: Robolectric.buildService(SingBoxVpnService::class.java).create().get()
      service.onStartCommand(intent, 0, ++startId)
      if (shadowOf(service).isStoppedBySelf) service.onDestroy()
    }
  }
}
