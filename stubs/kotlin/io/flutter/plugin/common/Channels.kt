// Stand-in for Flutter's platform channels. The messenger routes by channel name and is also how the Dart
// side is played: send a call to a channel, listen on an event channel, see what native code invokes on Dart.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
  internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
  internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

  /** The Dart side: receives what native code invokes on a channel. */
  var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

  /** The Dart side calls a method; a channel without handler answers notImplemented. */
  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    methodHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }

  fun listen(channel: String, sink: EventChannel.EventSink) {
    streamHandlers[channel]?.onListen(null, sink)
  }

  fun cancel(channel: String) {
    streamHandlers[channel]?.onCancel(null)
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.dartSide?.invoke(name, MethodCall(method, arguments))
  }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface EventSink {
    fun success(event: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun endOfStream()
  }

  interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
  }

  fun setStreamHandler(handler: StreamHandler?) {
    if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
  }
}
