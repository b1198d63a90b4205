/*
 * Hosts the Flutter UI and answers its platform calls. configureFlutterEngine registers the
 * screen, vpn and shared method channels plus the events stream, and handleMethodCall answers the
 * VPN-control methods in a fixed order, letting several delegate handlers claim a method before
 * its own branches run. Answers that arrive later, such as VPN consent, notification permission
 * and the legacy uninstall, are matched by request codes 1001, 1002 and 1003 and answered through
 * state parked on the activity or on UninstallRequest. Launch intents fill one-shot slots for the
 * tile action, deep link and shared content, which Dart pulls or is pinged about, and a restored
 * or history-launched activity does not refill the deep link slot.
 */
package com.sydenia

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import unnamed.ProbeBatchTask
import unnamed.InstalledAppsTask
import unnamed.DeepLinkHolder
import unnamed.ProxyTestTask
import unnamed.DeviceChannelHandler
import unnamed.ScreenChannelHandler
import unnamed.VpnChannelHandler
import unnamed.EventStreamHandler
import unnamed.ResultState
import unnamed.UnchangedOutcome
import unnamed.PackageNames
import unnamed.UpdateOutcome
import unnamed.SystemChannelHandler
import unnamed.NetworkType
import unnamed.WorkChain
import unnamed.LogTimeComparator
import unnamed.WorkEnqueuer
import unnamed.TaskRunnable
import unnamed.WorkSignal
import unnamed.AppInitializer
import unnamed.CoreChannelHandler
import unnamed.PendingStart
import unnamed.WorkManagerHolder
import unnamed.ProxyHarness
import unnamed.UnderlyingNetworkTask
import unnamed.PeriodicWorkBuilder
import unnamed.ConnectFailureLog
import unnamed.WorkPolicy
import unnamed.UninstallRequest
import unnamed.WorkLogger
import unnamed.ExistingPolicy
import unnamed.PollState
import unnamed.ListConverters
import unnamed.ScreenState
import unnamed.PendingStartQueue
import unnamed.NotificationChecker
import unnamed.ActivityChannelHandler
import unnamed.SharedIntentHandler
import unnamed.NetworkConstraints

/**
 * Flutter host activity: wires the method and event channels and relays
 * VPN permission, notification permission and uninstall results back to Dart.
 */
class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine creates it, and every invokeMethod goes through ?. so
     * calls made while it is null are skipped. A deep link stored then can still be pulled with
     * getInitialDeepLink, but a tile action from onNewIntent is not kept anywhere.
     */
    var methodChannel: MethodChannel? = null
    /**
     * Only read in this class, always through ?., so permission and cancel events emitted while it
     * is null are dropped rather than queued.
     */
    var eventSink: EventChannel.EventSink? = null

    // Pending notification permission request
    var pendingPermissionResult: MethodChannel.Result? = null

    // Default proxy test harness used when no harness id is given
    var defaultHarness: ProxyHarness? = null

    // Quick-settings tile action from the launching intent. One-shot:
    // getPendingTileAction consumes it.
    var pendingTileAction: String? = null

    // Channel that tells Dart shared content is available.
    var sharedChannel: MethodChannel? = null
    /**
     * Read by configureFlutterEngine for both the deep link check and sharedIntents.capture;
     * onNewIntent ignores it and passes false to capture.
     */
    var restoredState: Boolean = false // see onCreate — swallows restored intents

    // Start request staged while the VPN consent dialog is shown.
    val pendingStartQueue = PendingStartQueue(25, false)

    /**
     * Harnesses keyed by the Dart-supplied harnessId. computeIfAbsent in startProxyTest makes a
     * second test with the same id reuse the first harness, and onDestroy empties the map after
     * stopping the native proxy test.
     */
    val proxyTests = ConcurrentHashMap<String, ProxyHarness>()
    /**
     * Holds at most one pending sydenia link. A newer link overwrites an unread one, and
     * getInitialDeepLink hands it out once.
     */
    val deepLinks = DeepLinkHolder()
    /**
     * Stores shared content taken from launch and new intents; the boolean that capture returns
     * decides whether the shared channel is pinged.
     */
    val sharedIntents = SharedIntentHandler()

    /**
     * restoredState is set before super.onCreate because FlutterActivity configures the engine
     * during its own onCreate, and configureFlutterEngine reads the flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A recreated activity gets its launching intent again; remember that so
        // the deep link and share reads do not replay an already consumed handoff.
        restoredState = savedInstanceState != null
        // Runs before super.onCreate, so whatever it installs is in place before the Flutter
        // engine is configured.
        AppInitializer.install(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Cleared first because the field is static on SingBoxVpnService and would otherwise
        // outlive this activity.
        SingBoxVpnService.stateListener = null
        // Stop any running proxy test core and drop the harnesses.
        CoreNative.stopProxyTest()
        // Cleared after the native stop, so later startProxyTest calls build fresh harnesses;
        // defaultHarness is not reset here.
        proxyTests.clear()
        super.onDestroy()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Undoes what configureFlutterEngine set up: the "screen" key matches the name given to
        // ScreenChannelHandler, and foreground goes back to false.
        ScreenState.unregister("screen")
        PollState.foreground = false
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Kept for Dart to pull with getPendingTileAction, unlike onNewIntent, which pushes the
        // action through tileAction.
        pendingTileAction = intent?.getStringExtra("tile_action")
        val launchUri = intent?.data
        val scheme = launchUri?.scheme
        val link = launchUri?.toString()
        val flags = intent?.flags ?: 0
        // A restored activity or one launched from history re-delivers an old intent.
        val redelivered = restoredState || (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        // Only sydenia links with text are stored; another scheme or a redelivered intent leaves
        // the holder unchanged. Example: a link reopened from the recents list carries
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so redelivered is true and the old link is not
        // replayed. No ping is sent here.
        if (!redelivered && scheme == "sydenia" && !link.isNullOrEmpty()) {
            deepLinks.link = link
        }
        // Capture a cold-start share before the channels are set up.
        sharedIntents.capture(this, intent, restoredState)

        // Pull-based handoff of shared content.
        sharedChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.sydenia/shared")
            .also { it.setMethodCallHandler(ActivityChannelHandler(this, 0)) }

        // The quick-settings tile said "disconnect": stop the service right away.
        if (pendingTileAction == "disconnect") {
            // Sent even though pendingTileAction still holds "disconnect", so Dart can also see
            // the action through getPendingTileAction.
            val intent = Intent(this, SingBoxVpnService::class.java)
            intent.action = "com.sydenia.STOP"
            startService(intent)
        }

        // Set to true here and back to false in cleanUpFlutterEngine, so it follows whether an
        // engine is configured on this activity.
        PollState.foreground = true

        val binaryMessenger: BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // Its "screen" argument matches the key that cleanUpFlutterEngine passes to
        // ScreenState.unregister.
        MethodChannel(binaryMessenger, "com.sydenia/screen").setMethodCallHandler(ScreenChannelHandler("screen", 8))

        // Method channel for VPN control
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.sydenia/vpn"
        ).apply {
            setMethodCallHandler(ActivityChannelHandler(this@MainActivity, 1))
        }

        // Event channel for VPN status updates
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.sydenia/events")
            .setStreamHandler(EventStreamHandler(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one instead of the launching intent.
        setIntent(intent)

        // Unlike the cold-start path, the tile action is pushed to Dart and never stored in
        // pendingTileAction, so getPendingTileAction does not return it.
        val tileAction = intent.getStringExtra("tile_action")
        if (tileAction != null) {
            // disconnect must act even if the engine was torn down: there is no
            // Dart client to forward it to.
            if (tileAction == "disconnect") {
                val stop = Intent(this, SingBoxVpnService::class.java)
                stop.action = "com.sydenia.STOP"
                startService(stop)
            }
            // Forwarded for every tile action, including disconnect, which Dart therefore hears
            // about after the stop intent has already been sent.
            methodChannel?.invokeMethod("tileAction", tileAction)
        }

        val uri = intent.data
        val scheme = uri?.scheme
        val link = uri?.toString()
        // Only the history flag is checked here; restoredState is a cold-start concern and is not
        // consulted for new intents.
        val redelivered = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        if (!redelivered && scheme == "sydenia" && !link.isNullOrEmpty()) {
            deepLinks.link = link
            // The link is stored before the ping, so a Dart handler that reacts by calling
            // getInitialDeepLink finds it.
            methodChannel?.invokeMethod("deepLinkAvailable", true)
        }

        // A share arriving while the Activity is alive: store it, then ping the engine.
        if (sharedIntents.capture(this, intent, false)) {
            // capture gets false for the restored flag here. The ping carries only true, not the
            // shared content.
            sharedChannel?.invokeMethod("sharedAvailable", true)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1002) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as denied.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The waiting Dart result is answered once and cleared, so a later
            // requestNotificationPermission can start a new request; other request codes leave it
            // untouched.
            pendingPermissionResult?.success(granted)
            pendingPermissionResult = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Code 1003 comes from uninstallLegacyApp, for both the uninstaller and the settings
        // fallback, and the early return keeps it out of the VPN branch.
        if (requestCode == 1003) {
            // pendingResult is cleared before answering, so a second 1003 result finds null and
            // sends nothing.
            UninstallRequest.pendingResult?.let { result ->
                UninstallRequest.pendingResult = null
                // The result code does not tell whether the package is gone; check it.
                val stillInstalled = try {
                    // Example: when the user backs out of the uninstaller, getPackageInfo still
                    // succeeds and Dart gets "kept"; if the legacy package is gone,
                    // NameNotFoundException gives "removed".
                    packageManager.getPackageInfo(PackageNames.legacyPackageName(packageName), 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
                result.success(if (stillInstalled) "kept" else "removed")
            }
            return
        }

        if (requestCode == 1001) {
            // Consume the staged start exactly once.
            val queue = pendingStartQueue
            // The staged start is taken and cleared before the result code is checked, so both
            // grant and denial consume it. A 1001 result from "prepare", which stages nothing,
            // finds null and emits no event.
            val staged = queue.pending
            queue.pending = null
            if (staged != null) {
                // attemptId may be null for an untagged start; the events then carry a null
                // attemptId and the intent gets no attemptId extra.
                val attemptId = staged.attemptId

                if (resultCode == RESULT_OK) {
                    // Permission granted — start the VPN, passing on the attempt id.
                    eventSink?.success(mapOf("status" to "permission_granted", "attemptId" to attemptId))
                    // Same action and extras as the direct-start branch in handleMethodCall, with
                    // the optional extras added only when present, so the service sees the same
                    // fields either way.
                    val intent = Intent(this, SingBoxVpnService::class.java).apply {
                        action = "com.sydenia.START"
                        putExtra("config", staged.config)
                        putExtra("serverName", staged.serverName)
                        attemptId?.let { putExtra("attemptId", it) }
                        staged.autoNames?.let { putExtra("autoNames", it) }
                        if (staged.allDeadEpisode) {
                            putExtra("allDeadEpisode", true)
                        }
                    }
                    // The return keeps the denied event below from also being sent.
                    startForegroundService(intent)
                    return
                }
                // Permission denied
                eventSink?.success(mapOf("status" to "permission_denied", "attemptId" to attemptId))
            }
        }
    }

    /**
     * Holds no state of its own: handleMethodCall works on the activity passed in and on static
     * holders such as SingBoxVpnService, UninstallRequest and ConnectFailureLog.
     */
    companion object {
        /**
         * Dispatches method channel calls from Dart. The delegate handlers get
         * the first chance; whatever they do not claim is handled here.
         */
        @JvmStatic
        fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            // Order matters: a method name claimed by CoreChannelHandler, SystemChannelHandler,
            // DeviceChannelHandler or VpnChannelHandler never reaches a branch of the same name
            // below. The first when has no else, so unmatched names fall through to the later
            // handlers.
            if (CoreChannelHandler.handle(activity, call, result)) return

            if (call.method == "underlyingNetwork") {
                val handler = Handler(Looper.getMainLooper())
                // The call returns at once without answering; the task gets result and a
                // main-looper Handler.
                Thread(UnderlyingNetworkTask(activity.applicationContext, handler, result, 22), "").start()
                return
            }

            if (SystemChannelHandler.handle(activity, call, result)) return

            when (call.method) {
                "legacyAppInstalled" -> {
                    // Presence is decided by getPackageInfo alone: a found package gives true and
                    // NameNotFoundException gives false.
                    val installed = try {
                        activity.packageManager.getPackageInfo(PackageNames.legacyPackageName(activity.packageName), 0)
                        true
                    } catch (_: PackageManager.NameNotFoundException) {
                        false
                    }
                    result.success(installed)
                    return
                }
                "uninstallLegacyApp" -> {
                    // Answer a still waiting earlier request before starting a new one.
                    val previous = UninstallRequest.pendingResult
                    // An earlier uninstall still waiting on code 1003 would never be answered once
                    // pendingResult is overwritten, so it gets the package's current state now.
                    if (previous != null) {
                        val status = try {
                            activity.packageManager.getPackageInfo(PackageNames.legacyPackageName(activity.packageName), 0)
                            "kept"
                        } catch (_: PackageManager.NameNotFoundException) {
                            "removed"
                        }
                        previous.success(status)
                    }
                    // Cleared before launching so a failed launch leaves no stale result; it is
                    // set again only after startActivityForResult succeeds.
                    UninstallRequest.pendingResult = null
                    val uri = Uri.parse("package:" + PackageNames.legacyPackageName(activity.packageName))
                    // RETURN_RESULT asks the uninstaller to report back to onActivityResult.
                    // Example: if no app handles UNINSTALL_PACKAGE, the first launch throws
                    // ActivityNotFoundException and the loop tries the app details screen next.
                    val intents = listOf(
                        Intent("android.intent.action.UNINSTALL_PACKAGE", uri)
                            .putExtra("android.intent.extra.RETURN_RESULT", true),
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri),
                    )
                    // Fall back to the app details screen when no uninstaller is available.
                    for (intent in intents) {
                        try {
                            activity.startActivityForResult(intent, 1003)
                            // Stored only after a launch succeeded, so onActivityResult with 1003
                            // answers this call.
                            UninstallRequest.pendingResult = result
                            return
                        } catch (_: ActivityNotFoundException) {
                        }
                    }
                    // Reached only when neither intent has a handler; pendingResult stays null.
                    result.success("unavailable")
                    return
                }
                "takeUpdateInstallResult" -> {
                    // Read and clear: the key is removed only when present, and null is answered
                    // when nothing was stored.
                    val prefs = activity.getSharedPreferences("update_install", Context.MODE_PRIVATE)
                    val last = prefs.getString("last_result", null)
                    if (last != null) prefs.edit().remove("last_result").apply()
                    result.success(last)
                    return
                }
                "installUpdate" -> {
                    // A missing path is reported as the success value "not_started", not as a
                    // channel error.
                    val path = call.argument<String>("path")
                    if (path == null) {
                        result.success("not_started")
                        return
                    }
                    // The install runs off the main thread; this branch returns without answering
                    // and leaves result to the task.
                    Thread(TaskRunnable(activity.applicationContext, path, activity, result, 6)).start()
                    return
                }
                "takeUpdateResult" -> {
                    val prefs = activity.getSharedPreferences("update_install", Context.MODE_PRIVATE)
                    val from = prefs.getString("attempt_from", null)
                    val to = prefs.getString("attempt_to", null)
                    val attemptOutcome = prefs.getString("attempt_outcome", null)
                    // Any failure of the lookup gives null, which cannot equal a non-null to, so
                    // the outcome then depends on the recorded attemptOutcome.
                    val installedVersion = runCatching {
                        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
                    }.getOrNull()
                    // ResultState is the default. It covers both no attempt (to is null) and an
                    // attempt whose outcome is neither installed nor failed; in both cases the
                    // keys are cleared below and null is answered.
                    var outcome: Any = ResultState
                    if (to != null) {
                        // A matching version wins over any recorded outcome, so an install that
                        // finished after a failure was written still reports installed.
                        if (installedVersion == to) {
                            outcome = UpdateOutcome("installed", null)
                        } else if (attemptOutcome == null) {
                            outcome = UnchangedOutcome
                        } else if (attemptOutcome.startsWith("failed")) {
                            // Example: "failed:storage" gives reason "storage"; plain "failed" has
                            // no colon, so substringAfter returns the fallback "other".
                            outcome = UpdateOutcome("failed", attemptOutcome.substringAfter(':', "other"))
                        }
                    }
                    // Stays null both when the attempt is kept for later as UnchangedOutcome and
                    // when it was cleared without an UpdateOutcome.
                    var response: Map<String, String?>? = null
                    // An attempt without a recorded outcome stays stored for a later read.
                    if (outcome != UnchangedOutcome) {
                        val message = prefs.getString("attempt_message", null)
                        prefs.edit().remove("attempt_from").remove("attempt_to")
                            .remove("attempt_outcome").remove("attempt_message").apply()
                        // Only an UpdateOutcome builds a map; the message is read before the keys
                        // are removed so it can go into that map.
                        val update = outcome as? UpdateOutcome
                        if (update != null) {
                            response = mapOf(
                                "outcome" to update.outcome,
                                "from" to from,
                                "to" to to,
                                "reason" to update.reason,
                                "message" to message,
                            )
                        }
                    }
                    result.success(response)
                    return
                }
            }

            // Evaluated left to right, so VpnChannelHandler only sees calls that
            // DeviceChannelHandler declined.
            if (DeviceChannelHandler.handle(activity, call, result) ||
                VpnChannelHandler.handle(activity, call, result)
            ) return

            when (call.method) {
                "collectConnectFailure" -> {
                    // Answers null at once, so nothing from collect is passed back.
                    ConnectFailureLog.collect()
                    result.success(null)
                }
                "start" -> {
                    val config = call.argument<String>("config")
                    val serverName = call.argument<String>("serverName") ?: ""
                    // Read as Number and widened, because Dart integers can arrive as Integer or
                    // Long; a missing id stays null.
                    val attemptId = call.argument<Number>("attemptId")?.toLong()
                    val autoNames = call.argument<String>("autoNames")
                    // Only a true Boolean counts; a missing or non-boolean value leaves the flag
                    // false.
                    val allDeadEpisode = call.argument<Any>("allDeadEpisode") == true
                    if (config != null) {
                        // Check if we have VPN permission
                        val permissionIntent = VpnService.prepare(activity)
                        // VpnService.prepare returns an intent only when the user has not yet
                        // consented to this app as a VPN; null means the service can start right
                        // away.
                        if (permissionIntent != null) {
                            // Need permission - stage the start and request it.
                            val queue = activity.pendingStartQueue
                            val incoming = PendingStart(config, serverName, attemptId, autoNames, allDeadEpisode)
                            // Example: attempt 7 is staged and an untagged start arrives. It
                            // answers requesting_permission but keeps attempt 7 and opens no
                            // second dialog. A tagged start, or any start with nothing staged,
                            // replaces the slot and opens consent again.
                            val current = queue.pending?.attemptId
                            // An untagged start does not replace a staged tagged attempt.
                            if (current != null && attemptId == null) {
                                result.success("requesting_permission")
                                return
                            }
                            queue.pending = incoming
                            // onActivityResult reads the staged entry back under the same code
                            // 1001.
                            activity.startActivityForResult(permissionIntent, 1001)
                            result.success("requesting_permission")
                        } else {
                            // Permission already granted - start service with the attempt id when
                            // the caller supplied one.
                            val intent = Intent(activity, SingBoxVpnService::class.java).apply {
                                // Extras match those that onActivityResult sends after consent, so
                                // a start with and without the dialog gives the service the same
                                // fields.
                                action = "com.sydenia.START"
                                putExtra("config", config)
                                putExtra("serverName", serverName)
                                attemptId?.let { putExtra("attemptId", it) }
                                autoNames?.let { putExtra("autoNames", it) }
                                if (allDeadEpisode) {
                                    putExtra("allDeadEpisode", true)
                                }
                            }
                            activity.startForegroundService(intent)
                            result.success("starting")
                        }
                    } else {
                        // In this branch a missing config is the only input reported as a channel
                        // error; the other arguments fall back to defaults.
                        result.error("NO_CONFIG", "Config is required", null)
                    }
                }
                "stop" -> {
                    val attemptId = call.argument<Number>("attemptId")?.toLong()
                    // A stop for the attempt still waiting on consent just drops it.
                    val queue = activity.pendingStartQueue
                    var cancelled: PendingStart? = null
                    val staged = queue.pending
                    // The ids must be equal, so a stop without an id also cancels a staged
                    // untagged start, while a stop for another id leaves the staged start alone
                    // and goes to the service.
                    if (staged != null && staged.attemptId == attemptId) {
                        queue.pending = null
                        cancelled = staged
                    }
                    // A cancelled start never reached the service, so the disconnected event is
                    // sent from here and no STOP intent follows.
                    if (cancelled != null) {
                        activity.eventSink?.success(
                            mapOf("status" to "disconnected", "attemptId" to cancelled.attemptId),
                        )
                        result.success("stopping")
                        return
                    }
                    val intent = Intent(activity, SingBoxVpnService::class.java)
                    intent.action = "com.sydenia.STOP"
                    // Without an id the STOP intent carries no attemptId extra.
                    if (attemptId != null) {
                        intent.putExtra("attemptId", attemptId)
                    }
                    activity.startService(intent)
                    result.success("stopping")
                }
                "tcpPingBatch" -> {
                    val endpoints = call.argument<String>("endpoints") ?: "[]"
                    // When Dart leaves them out, the defaults are an empty JSON list, a 3000 ms
                    // timeout and 16 parallel probes.
                    val timeoutMs = call.argument<Int>("timeoutMs") ?: 3000
                    val concurrency = call.argument<Int>("concurrency") ?: 16
                    // A network probe never runs on the main thread.
                    Thread(ProbeBatchTask(endpoints, timeoutMs, concurrency, activity, result, 0)).start()
                }
                "udpProbeBatch" -> {
                    val outbounds = call.argument<String>("outbounds") ?: "[]"
                    val timeoutMs = call.argument<Int>("timeoutMs") ?: 3000
                    val concurrency = call.argument<Int>("concurrency") ?: 16
                    // Same task type as the TCP batch, built the same way except for the last
                    // constructor argument; the task answers result.
                    Thread(ProbeBatchTask(outbounds, timeoutMs, concurrency, activity, result, 1)).start()
                }
                "startProxyTest" -> {
                    val config = call.argument<String>("config")
                    val harnessId = call.argument<String>("harnessId")

                    if (config == null) {
                        result.error("NO_CONFIG", "Config is required", null)
                        return
                    }

                    // Use specific harness or the default one
                    val harness = if (harnessId == null) {
                        // Created on first use and kept for the activity's life, because onDestroy
                        // clears proxyTests but not this field.
                        activity.defaultHarness ?: ProxyHarness().also { activity.defaultHarness = it }
                    } else {
                        // computeIfAbsent is atomic on a ConcurrentHashMap, so two starts with the
                        // same id share one harness.
                        activity.proxyTests.computeIfAbsent(harnessId) { ProxyHarness() }
                    }

                    // This call blocks for the full test duration.
                    Thread(ProxyTestTask(harness, activity, harnessId, config, result, 0)).start()
                }
                "stopProxyTest" -> {
                    val harnessId = call.argument<String>("harnessId")
                    // Null when the id is missing or unknown in the map.
                    val harness = if (harnessId != null) activity.proxyTests[harnessId] else null
                    // null = stop every active test
                    val targets = if (harnessId == null) {
                        // Without an id, targets is a snapshot of every entry, so later changes to
                        // the map do not change what this stop call covers; with an id it stays
                        // empty.
                        activity.proxyTests.entries.toList()
                    } else {
                        emptyList()
                    }
                    // Stopping waits for the running test to unwind.
                    Thread(ProxyTestTask(harnessId, activity, targets, harness, result)).start()
                }
                "isBatteryOptimized" -> {
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // True means the app is still subject to battery optimisation, the inverse of
                    // isIgnoringBatteryOptimizations.
                    result.success(!pm.isIgnoringBatteryOptimizations(activity.packageName))
                }
                "requestBatteryOptimization" -> {
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // The system dialog is shown only when needed.
                    if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:${activity.packageName}")
                        }
                        activity.startActivity(intent)
                    }
                    // Answers true at once, without waiting for the user's choice.
                    result.success(true)
                }
                "openBatteryOptimizationSettings" -> {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    activity.startActivity(intent)
                    // True only means the settings screen was launched, not that anything changed.
                    result.success(true)
                }
                "requestNotificationPermission" -> {
                    // Before API 33 notifications need no runtime permission, so true is answered
                    // without asking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                            // A request already showing keeps its caller; Android cancels a second one.
                            if (activity.pendingPermissionResult != null) {
                                result.success(false)
                                return
                            }
                            // Stored before requestPermissions so that onRequestPermissionsResult
                            // with code 1002 can answer it.
                            activity.pendingPermissionResult = result
                            activity.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1002)
                            return
                        }
                        result.success(true)
                        return
                    }
                    result.success(true)
                }
                "areNotificationsAllowed" -> {
                    // Reports whether notifications are enabled for the app as a whole, not for
                    // single channels.
                    result.success(NotificationChecker(activity).manager.areNotificationsEnabled())
                }
                "openNotificationSettings" -> {
                    // API 26 and later open the app's notification page; older versions fall back
                    // to the app details screen.
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                    } else {
                        val uri = Uri.parse("package:" + activity.packageName)
                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri)
                    }
                    activity.startActivity(intent)
                    result.success(true)
                }
                "canInstallPackages" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        result.success(activity.packageManager.canRequestPackageInstalls())
                        return
                    }
                    // Below API 26 there is no per-app check here, so true is answered.
                    result.success(true)
                }
                "openInstallPermissionSettings" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val uri = Uri.parse("package:" + activity.packageName)
                        activity.startActivity(Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri))
                    }
                    // On older versions nothing is opened, yet true is still answered.
                    result.success(true)
                }
                "getInitialDeepLink" -> {
                    // Pull semantics: return the stored link exactly once.
                    val holder = activity.deepLinks
                    val link = holder.link
                    // Null is answered when no link was stored or it was already taken.
                    holder.link = null
                    result.success(link)
                }
                "takeLastCrash" -> {
                    // The stored crash report is handed over once and then removed.
                    val prefs = activity.applicationContext.getSharedPreferences("sydenia_crash", Context.MODE_PRIVATE)
                    val json = prefs.getString("last", null)
                    if (json != null) prefs.edit().remove("last").apply()
                    result.success(json)
                }
                "prepare" -> {
                    // Prepare VPN connection (request permission if needed)
                    val intent = VpnService.prepare(activity)
                    if (intent != null) {
                        // Uses the same code 1001 as start but stages nothing, so onActivityResult
                        // sends no event and Dart learns nothing of the user's choice from this
                        // call.
                        activity.startActivityForResult(intent, 1001)
                        result.success("requesting")
                    } else {
                        result.success("granted")
                    }
                }
                "getStatus" -> {
                    val service = SingBoxVpnService.instance
                    // Connected needs both a live instance and vpnRunning; an instance with
                    // vpnRunning false reports disconnected.
                    result.success(if (service != null && service.vpnRunning) "connected" else "disconnected")
                }
                "hasUnderlyingNetwork" -> {
                    result.success(SingBoxVpnService.hasUnderlyingNetwork)
                }
                "getConnectedFor" -> {
                    val service = SingBoxVpnService.instance
                    val since = service?.connectedSince ?: 0L
                    result.success(
                        if (service != null && service.vpnRunning && since > 0L) {
                            // Example: connectedSince 100000 and elapsedRealtime 160000 give 60000
                            // ms; a missing service, a stopped VPN or a zero start time all answer
                            // 0.
                            SystemClock.elapsedRealtime() - since
                        } else {
                            0L
                        },
                    )
                }
                "getActiveAttemptId" -> {
                    val service = SingBoxVpnService.instance
                    // Null unless the VPN is running, even if the instance still holds an older
                    // id.
                    result.success(if (service != null && service.vpnRunning) service.activeAttemptId else null)
                }
                "setLinkNotice" -> {
                    val service = SingBoxVpnService.instance
                    if (service != null) {
                        // Blank titles become null, so a blank and a missing title both clear the
                        // notice.
                        val title = call.argument<String>("title")?.takeUnless { it.isBlank() }
                        // The notification is rebuilt only when the value changes; with no service
                        // the title is dropped and null is still answered.
                        if (title != service.linkNotice) {
                            service.linkNotice = title
                            service.updateNotification()
                        }
                    }
                    result.success(null)
                }
                "getPendingTileAction" -> {
                    // One-shot.
                    result.success(activity.pendingTileAction)
                    // Cleared after answering, so later calls return null until
                    // configureFlutterEngine reads a new tile_action.
                    activity.pendingTileAction = null
                }
                "clearLogs" -> {
                    CoreNative.clearLogs()
                    val events = SingBoxVpnService.pendingEvents
                    // Cleared under the same monitor that getLogs holds while copying the list.
                    synchronized(events) {
                        events.clear()
                    }
                    result.success(true)
                }
                "getLogs" -> {
                    // Merge the core log lines with the queued service events and
                    // return them in order.
                    val fileLines = CoreNative.logs()
                        .lineSequence()
                        .filter { it.isNotBlank() }
                        .toList()
                    val events = SingBoxVpnService.pendingEvents
                    // A copy is taken under the lock, so merging and sorting happen outside it.
                    val queued = synchronized(events) {
                        events.toList()
                    }
                    // Both sources go through ListConverters.timestamped into pairs, are sorted
                    // with LogTimeComparator, and only each pair's second element is answered.
                    val merged = (ListConverters.timestamped(fileLines) + ListConverters.timestamped(queued))
                        .sortedWith(LogTimeComparator(4))
                    result.success(merged.map { it.second })
                }
                "contourRelayUrl" -> {
                    // Any Throwable from the native call is swallowed, so Dart always gets a
                    // string here.
                    val url = try {
                        CoreNative.contourRelayUrl()
                    } catch (_: Throwable) {
                        ""
                    }
                    result.success(url)
                }
                "takeAutoFailures" -> {
                    val failures = try {
                        // An empty answer or "[]" maps to null, as does a native failure, so Dart
                        // sees null whenever there is nothing to report.
                        CoreNative.takeAutoFailures().takeIf { it.isNotEmpty() && it != "[]" }
                    } catch (_: Throwable) {
                        null
                    }
                    result.success(failures)
                }
                "autoSnapshot" -> {
                    val snapshot = try {
                        // An empty snapshot answers null, the same as a native failure.
                        CoreNative.autoSnapshot().takeIf { it.isNotEmpty() }
                    } catch (_: Throwable) {
                        null
                    }
                    result.success(snapshot)
                }
                "nodeVerdict" -> {
                    val verdict = try {
                        // A native failure gives null; otherwise the verdict is passed on as
                        // returned.
                        CoreNative.nodeVerdict()
                    } catch (_: Throwable) {
                        null
                    }
                    result.success(verdict)
                }
                "takeConnectFailures" -> {
                    val failures = ConnectFailureLog.failures
                    var json: String? = null
                    synchronized(failures) {
                        // Join and clear share one synchronized block, so no entry is cleared
                        // without being returned as long as writers lock the same list; an empty
                        // list answers null.
                        if (!failures.isEmpty()) {
                            // Example: entries a and b become "[a,b]", each inserted by its
                            // toString without further encoding.
                            json = failures.joinToString(",", "[", "]")
                            failures.clear()
                        }
                    }
                    result.success(json)
                }
                "lastConnectFailure" -> {
                    // Read under the failures list's monitor, the same one takeConnectFailures
                    // locks.
                    val last = synchronized(ConnectFailureLog.failures) {
                        ConnectFailureLog.lastFailure
                    }
                    result.success(last)
                }
                "setBackgroundPollHandle" -> {
                    val handle = call.argument<Number>("handle")?.toLong()
                    // Stored only when present; the call answers null either way.
                    if (handle != null) {
                        activity.applicationContext.getSharedPreferences("sydenia_background_poll", Context.MODE_PRIVATE)
                            .edit().putLong("callback_handle", handle).apply()
                    }
                    result.success(null)
                }
                "setUpdateCheckHandle" -> {
                    val handle = call.argument<Number>("handle")?.toLong()
                    if (handle != null) {
                        activity.applicationContext.getSharedPreferences("sydenia_update_check", Context.MODE_PRIVATE).edit()
                            .putLong("callback_handle", handle).apply()
                    }
                    val context = activity.applicationContext
                    // Periodic update check every 12 hours while a network is connected.
                    val unit = TimeUnit.HOURS
                    val builder = PeriodicWorkBuilder(UpdateCheckWorker::class.java, 1)
                    val spec = builder.workSpec
                    // Example: 12 hours is 43200000 ms, above the 900000 ms minimum, so both the
                    // interval and the flex stay 43200000; a shorter value would be raised to
                    // 900000.
                    var flexMillis = unit.toMillis(12L)
                    if (flexMillis < 900000L) {
                        WorkLogger.get()
                    }
                    val intervalMillis = if (flexMillis < 900000L) 900000L else flexMillis
                    if (flexMillis < 900000L) {
                        flexMillis = 900000L
                    }
                    if (intervalMillis < 900000L) {
                        WorkLogger.get()
                    }
                    spec.intervalDuration = if (intervalMillis >= 900000L) intervalMillis else 900000L
                    if (flexMillis < 300000L) {
                        WorkLogger.get()
                    }
                    if (flexMillis > spec.intervalDuration) {
                        WorkLogger.get()
                    }
                    // coerceIn keeps the flex between 300000 ms and the interval, so it can never
                    // exceed the repeat interval.
                    spec.flexDuration = flexMillis.coerceIn(300000L, spec.intervalDuration)
                    val networkType = NetworkType.CONNECTED
                    val triggers = LinkedHashSet<Nothing>().toSet()
                    builder.workSpec.constraints =
                        NetworkConstraints(networkType, false, false, true, false, -1L, -1L, triggers)
                    val request = builder.build()
                    val workManager = WorkManagerHolder.getInstance(context)
                    if (WorkPolicy.KEEP == WorkPolicy.UPDATE) {
                        val operation = WorkSignal(1)
                        val enqueue = WorkEnqueuer(request, workManager, operation, 1)
                        workManager.taskExecutor.serialExecutor
                            .execute(TaskRunnable(workManager, operation, enqueue, request, 11))
                    } else {
                        WorkChain(workManager, "", ExistingPolicy.KEEP, Collections.singletonList(request), 0)
                            .enqueue()
                    }
                    result.success(null)
                }
                "getInstalledApps" -> {
                    // The task answers on its own thread; nothing is sent from here.
                    Thread(InstalledAppsTask(activity, 10, result)).start()
                }
                "reconnect" -> {
                    val intent = Intent(activity, SingBoxVpnService::class.java).apply {
                        action = "com.sydenia.RECONNECT"
                    }
                    // Uses startService, not startForegroundService as start does.
                    activity.startService(intent)
                    result.success("reconnecting")
                }
                "getAndroidId" -> {
                    // Any failure reading the setting answers null instead of an error.
                    val androidId = try {
                        Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    } catch (_: Throwable) {
                        null
                    }
                    result.success(androidId)
                }
                "getTraffic" -> {
                    val instance = SingBoxVpnService.instance
                    if (instance != null) {
                        try {
                            // Fresh counters are written onto the running instance first, so the
                            // map below reports them; a read failure keeps the previous values and
                            // is only logged.
                            instance.uplinkBytes = CoreNative.trafficUplink()
                            instance.downlinkBytes = CoreNative.trafficDownlink()
                        } catch (t: Throwable) {
                            Log.e("CoreVpnService", "Failed to read traffic counters", t)
                        }
                    }
                    // With no running instance the counters come straight from CoreNative, and
                    // latency is always read from the core.
                    result.success(
                        mapOf(
                            "uplink" to (instance?.uplinkBytes ?: CoreNative.trafficUplink()),
                            "downlink" to (instance?.downlinkBytes ?: CoreNative.trafficDownlink()),
                            "latency" to CoreNative.latencyMs()
                        )
                    )
                }
                else -> result.notImplemented()
            }
        }
    }
}
