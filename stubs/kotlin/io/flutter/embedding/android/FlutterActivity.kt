// Stand-in for the Flutter embedding's FlutterActivity: an Activity that makes the engine on create and
// hands it to configureFlutterEngine, and to cleanUpFlutterEngine on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
  }

  override fun onDestroy() {
    flutterEngine?.let { cleanUpFlutterEngine(it); it.destroy() }
    flutterEngine = null
    super.onDestroy()
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}
}
