/*
 * Provides background Runnables for the slower method-channel calls: probe batches, proxy tests,
 * the installed-app list, the underlying network, update installs and the headless update-check
 * engine. Each does its work on whatever thread runs it and replies on the main looper. Proxy
 * tests pair a start task and a stop task through a ProxyHarness latch, so a stop waits until the
 * start call it targets has returned. UpdateCallbackRunnable puts its engine into a shared
 * AtomicReference, and ReleaseReferenceRunnable takes it out and destroys it.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.sydenia.CoreNative
import com.sydenia.MainActivity
import com.sydenia.UpdateInstallReceiver
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun answer(result: MethodChannel.Result, value: Any?) {
  // Flutter replies belong on the platform thread, so results are posted there rather than sent
  // from the worker thread.
  mainHandler.post { result.success(value) }
}

/** 0: tcpPingBatch, 1: udpProbeBatch. */
class ProbeBatchTask(
  private val endpoints: String,
  private val timeoutMs: Int,
  private val concurrency: Int,
  private val activity: MainActivity,
  private val result: MethodChannel.Result,
  private val kind: Int,
) : Runnable {
  /**
   * Kind 0 runs the TCP batch; every other kind runs the UDP batch.
   */
  override fun run() = answer(
    result,
    if (kind == 0) CoreNative.tcpPingBatch(endpoints, timeoutMs, concurrency) else CoreNative.udpProbeBatch(endpoints, timeoutMs, concurrency),
  )
}

/** A proxy test's slot; finished counts down when its test has unwound. */
class ProxyHarness {
  /**
   * The latch starts counted down, so awaiting a harness with no test running returns at once.
   */
  @Volatile var finished = CountDownLatch(0)
}

class ProxyTestTask private constructor(
  private val harnessId: String?,
  private val activity: MainActivity,
  private val result: MethodChannel.Result,
  private val harness: ProxyHarness?,
  private val config: String?,
  private val targets: List<Map.Entry<String, ProxyHarness>>,
) : Runnable {
  /** Start form: runs the test on the default harness or the keyed one until it is stopped. */
  constructor(harness: ProxyHarness, activity: MainActivity, harnessId: String?, config: String, result: MethodChannel.Result, kind: Int) :
    this(harnessId, activity, result, harness, config, emptyList()) {
    // The latch is armed when the task is built, not when it runs, so a stop queued after it
    // already waits for this test.
    harness.finished = CountDownLatch(1)
  }

  /** Stop form: one harness or, without an id, every harness and the default. */
  constructor(harnessId: String?, activity: MainActivity, targets: List<Map.Entry<String, ProxyHarness>>, harness: ProxyHarness?, result: MethodChannel.Result) :
    this(harnessId, activity, result, harness, null, targets)

  override fun run() {
    if (config != null) {
      val code = try {
        // The call blocks until the test is stopped, then returns the core's code.
        if (harnessId == null) CoreNative.startProxyTest(config) else CoreNative.startProxyTestKeyed(harnessId, config)
      } finally {
        // Counted down in finally, so stop waiters are released even when the start call throws.
        harness!!.finished.countDown()
      }
      return answer(result, code)
    }
    if (harnessId != null) {
      CoreNative.stopProxyTestKeyed(harnessId)
      // With no harness, nothing is awaited before the entry is removed.
      harness?.finished?.await()
      activity.proxyTests.remove(harnessId)
    } else {
      // Without an id, every keyed test is stopped and awaited in turn, then the default test is
      // stopped.
      for ((id, target) in targets) {
        CoreNative.stopProxyTestKeyed(id)
        target.finished.await()
        activity.proxyTests.remove(id)
      }
      CoreNative.stopProxyTest()
      activity.defaultHarness?.finished?.await()
    }
    answer(result, true)
  }
}

/** The launchable apps, label and package, sorted by label. */
class InstalledAppsTask(private val activity: MainActivity, @Suppress("UNUSED_PARAMETER") kind: Int, private val result: MethodChannel.Result) : Runnable {
  override fun run() {
    val pm = activity.packageManager
    // distinctBy keeps the first launcher activity of each package, and sorting on the lowercased
    // label ignores case.
    val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
      .map { mapOf("label" to it.loadLabel(pm).toString(), "package" to it.activityInfo.packageName) }
      .distinctBy { it["package"] }
      .sortedBy { it["label"]?.lowercase() }
    answer(result, apps)
  }
}

/** The network under the VPN: its transport and whether it is metered, or null without one. */
class UnderlyingNetworkTask(
  private val context: Context,
  private val handler: Handler,
  private val result: MethodChannel.Result,
  @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
  override fun run() {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    // Picks the first non-VPN network that has capabilities; with none, caps is null and the
    // answer is null.
    val caps = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
      .firstOrNull { !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
    // The transports are checked in this order, so a network with both Wi-Fi and cellular reports
    // wifi; a network with none of the three reports other.
    val transport = mapOf(
      NetworkCapabilities.TRANSPORT_WIFI to "wifi",
      NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
      NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
    ).entries.firstOrNull { caps?.hasTransport(it.key) == true }?.value ?: "other"
    val value = caps?.let {
      // A network counts as metered unless it has NET_CAPABILITY_NOT_METERED.
      mapOf("transport" to transport, "metered" to !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
    }
    handler.post { result.success(value) }
  }
}

/**
 * Each public constructor only picks the work lambda; its other parameters are not used.
 */
class TaskRunnable private constructor(private val work: () -> Unit) : Runnable {
  /** installUpdate: hands the APK at path to a PackageInstaller session; answers "started" or a failure. */
  constructor(context: Context, path: String, activity: MainActivity, result: MethodChannel.Result, kind: Int) :
    this({ installUpdate(context, path, result) })

  /** Runs an UPDATE enqueue on the work executor. */
  constructor(workManager: WorkManagerHolder, operation: WorkSignal, enqueue: WorkEnqueuer, request: PeriodicWork, kind: Int) :
    this({ enqueue.run() })

  override fun run() = work()

  private companion object {
    fun installUpdate(context: Context, path: String, result: MethodChannel.Result) {
      val file = File(path)
      val pm = context.packageManager
      val archive = pm.getPackageArchiveInfo(path, 0)
      // A path to no file, or to a file that is not a readable APK, answers invalid_apk before
      // anything is written.
      if (!file.isFile || archive == null) return answer(result, "invalid_apk")
      try {
        // The from and to versions are committed, and any earlier outcome is cleared, before the
        // session starts. The outcome the receiver writes later then belongs to this attempt.
        context.getSharedPreferences("update_install", Context.MODE_PRIVATE).edit()
          .putString("attempt_from", pm.getPackageInfo(context.packageName, 0).versionName)
          .putString("attempt_to", archive.versionName)
          .remove("attempt_outcome").remove("attempt_message")
          .commit()
        val installer = pm.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
          session.openWrite("base.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }
            session.fsync(out)
          }
          // Using the session id as request code gives each session its own PendingIntent, and
          // FLAG_MUTABLE lets the installer add its status extras.
          val status = PendingIntent.getBroadcast(
            context, sessionId, Intent(context, UpdateInstallReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
          )
          session.commit(status.intentSender)
        }
        // "started" only means the session was committed; the outcome arrives later through
        // UpdateInstallReceiver.
        answer(result, "started")
      } catch (e: Exception) {
        AppLogger.log("ERROR", "Установка обновления не началась: $e")
        answer(result, "failed")
      }
    }
  }
}

/** Runs the update-check callback handle in a headless engine; the Dart side's "done" counts the latch down. */
class UpdateCallbackRunnable(
  private val context: Context,
  private val callbackHandle: Long,
  private val done: CountDownLatch,
  private val engineRef: AtomicReference<Any?>,
) : Runnable {
  override fun run() {
    val engine = FlutterEngine(context)
    engineRef.set(engine)
    // The handler is set before the callback runs, so a "done" sent right away is still caught.
    MethodChannel(engine.dartExecutor.binaryMessenger, "com.sydenia/update_check").setMethodCallHandler { call, result ->
      if (call.method != "done") return@setMethodCallHandler result.notImplemented()
      result.success(null)
      done.countDown()
    }
    engine.dartExecutor.executeDartCallback(callbackHandle)
  }
}

/** Destroys the headless engine and clears the reference. */
class ReleaseReferenceRunnable(private val engineRef: AtomicReference<Any?>, @Suppress("UNUSED_PARAMETER") kind: Int) : Runnable {
  /**
   * getAndSet clears the reference first, so a second run finds null and destroys nothing.
   */
  override fun run() {
    (engineRef.getAndSet(null) as? FlutterEngine)?.destroy()
  }
}
