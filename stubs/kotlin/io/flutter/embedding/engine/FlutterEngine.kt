// Stand-in for the Flutter engine: no Dart VM. Its messenger routes channel messages; a headless engine runs
// what the Dart side registered for a callback handle (an unknown handle runs nothing).
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import java.util.concurrent.ConcurrentHashMap

class FlutterEngine(val context: Context) {
  val dartExecutor = DartExecutor()
  var destroyed = false

  fun destroy() {
    destroyed = true
  }

  inner class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    fun executeDartCallback(handle: Long) {
      dartCallbacks[handle]?.invoke(this@FlutterEngine)
    }
  }

  companion object {
    /** What the Dart side runs for each callback handle. */
    val dartCallbacks = ConcurrentHashMap<Long, (FlutterEngine) -> Unit>()
  }
}
