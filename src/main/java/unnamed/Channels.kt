/*
 * Routes Flutter method-channel calls from MainActivity to the native core and to small Android
 * state holders. Each handle function returns true when it answered the call and false so the
 * caller can try the next handler. The handler classes each serve one channel. EventStreamHandler
 * shares one event sink between the activity and the VPN service, ScreenState keeps one screen
 * receiver per name, and SharedIntentHandler holds shared text until Dart takes it.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import com.sydenia.CoreNative
import com.sydenia.MainActivity
import com.sydenia.SingBoxVpnService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Core calls that no other part makes; also enforces the access cutoff. */
object CoreChannelHandler {
  fun handle(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Boolean {
    when (call.method) {
      "lastError" -> result.success(CoreNative.lastError())
      "dialPauses" -> result.success(CoreNative.dialPauses())
      "unpackRelease" -> {
        val src = call.argument<String>("src")
        val dst = call.argument<String>("dst")
        val sha256 = call.argument<String>("sha256")
        if (src == null || dst == null || sha256 == null) {
          result.error("BAD_ARGS", "src, dst and sha256 are required", null)
        } else {
          val main = Handler(Looper.getMainLooper())
          // The unpack runs on its own thread, and the reply is posted back to the main looper,
          // where Flutter expects it. The tests show "" on success and an error text such as a
          // sha256 mismatch otherwise.
          Thread { CoreNative.unpackRelease(src, dst, sha256).let { main.post { result.success(it) } } }.start()
        }
      }
      else -> return false
    }
    return true
  }

  /** Stops the VPN once the access cutoff time (epoch ms) that the Dart side saved has passed. */
  fun enforceCutoff(context: Context) {
    val cutoffAt = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      .getLong("flutter.access_cutoff_at", 0L)
    // A cutoff of 0 or less means none is set. For example, a cutoff of 1000 with the current time
    // at 999 returns here. Nothing is sent unless a service instance exists.
    if (cutoffAt <= 0L || System.currentTimeMillis() < cutoffAt || SingBoxVpnService.instance == null) return
    AppLogger.log("WARN", "Срок доступа истёк, VPN отключается")
    // The stop carries no attemptId, so onStartCommand stops whatever attempt is running.
    context.startService(Intent(context, SingBoxVpnService::class.java).setAction(SingBoxVpnService.ACTION_STOP))
  }
}

object VpnChannelHandler {
  fun handle(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Boolean {
    // A missing config argument is sent as "{}", and the bypass-list call also passes this app's
    // package.
    when (call.method) {
      "reloadRules" -> result.success(CoreNative.reloadRules(call.argument<String>("config") ?: "{}"))
      "trafficPolicyStatus" -> result.success(CoreNative.trafficPolicyStatus())
      "trafficPolicyBypassApps" ->
        result.success(CoreNative.trafficPolicyBypassApps(call.argument<String>("config") ?: "{}", activity.packageName))
      else -> return false
    }
    return true
  }
}

object DeviceChannelHandler {
  fun handle(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Boolean {
    if (call.method != "setPowerSavingMode") return false
    // A missing or non-boolean enabled argument counts as false.
    CoreNative.setPowerSavingMode(call.argument<Boolean>("enabled") == true)
    result.success(null)
    return true
  }
}

object SystemChannelHandler {
  fun handle(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Boolean {
    if (call.method != "setPolling") return false
    PollState.isPolling = call.argument<Boolean>("polling") == true
    result.success(null)
    return true
  }
}

/** 1: the VPN method channel, handled by MainActivity; 0: the shared channel. */
class ActivityChannelHandler(private val activity: MainActivity, private val channel: Int) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when {
      // Channel 1 passes every call to MainActivity; any other channel number answers only
      // takeShared.
      channel == 1 -> MainActivity.handleMethodCall(activity, call, result)
      call.method == "takeShared" -> result.success(activity.sharedIntents.take())
      else -> result.notImplemented()
    }
  }
}

/** Holds text shared to the app until Dart takes it. */
class SharedIntentHandler {
  @Volatile private var shared: String? = null

  /** Stores an ACTION_SEND text unless the intent is a restored one; true when it stored one. */
  fun capture(activity: Activity, intent: Intent?, restored: Boolean): Boolean {
    if (restored || intent?.action != Intent.ACTION_SEND || intent.type?.startsWith("text/") != true) return false
    // A share without EXTRA_TEXT returns before assigning, so an earlier untaken text stays. A new
    // text replaces one that has not been taken yet.
    shared = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return false
    return true
  }

  /**
   * Hands over the held text and clears it, so a second take gives null.
   */
  fun take(): String? = shared.also { shared = null }
}

class EventStreamHandler(private val activity: MainActivity) : EventChannel.StreamHandler {
  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    // One sink serves both the activity and the VPN service's status events, and onCancel clears
    // both.
    activity.eventSink = events
    SingBoxVpnService.stateListener = events
  }

  override fun onCancel(arguments: Any?) {
    activity.eventSink = null
    SingBoxVpnService.stateListener = null
  }
}

class ScreenChannelHandler(private val name: String, @Suppress("UNUSED_PARAMETER") kind: Int) : MethodChannel.MethodCallHandler {
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method != "watchScreen") return result.notImplemented()
    // Answers false until AppInitializer has set ScreenState.appContext.
    result.success(ScreenState.register(name))
  }
}

/** Screen on/off receivers by name, feeding the core's device state. */
object ScreenState {
  @Volatile var appContext: Context? = null
  private val receivers = HashMap<String, BroadcastReceiver>()

  @Synchronized
  fun register(name: String): Boolean {
    val context = appContext ?: return false
    // Drops any receiver already registered under this name, so registering again does not stack
    // two.
    unregister(name)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val battery = context.getSystemService(BatteryManager::class.java)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Each screen on or off event also reports the charging and metered state read at that
        // moment.
        CoreNative.setDeviceState(intent.action == Intent.ACTION_SCREEN_ON, battery?.isCharging == true, cm?.isActiveNetworkMetered == true)
      }
    }
    val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    receivers[name] = receiver
    return true
  }

  @Synchronized
  fun unregister(name: String) {
    // Failures to unregister are ignored; the map entry is removed either way.
    receivers.remove(name)?.let { runCatching { appContext?.unregisterReceiver(it) } }
  }
}
