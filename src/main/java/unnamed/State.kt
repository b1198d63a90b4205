package unnamed

import com.sydenia.CoreNative
import io.flutter.plugin.common.MethodChannel

/** A start staged while the VPN consent dialog is shown. */
class PendingStart(
  val config: String,
  val serverName: String,
  val attemptId: Long?,
  val autoNames: String?,
  val allDeadEpisode: Boolean,
)

class PendingStartQueue(@Suppress("UNUSED_PARAMETER") kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) {
  @Volatile var pending: PendingStart? = null
}

class DeepLinkHolder {
  @Volatile var link: String? = null
}

class UpdateOutcome(val outcome: String, val reason: String?)

/** No update attempt is recorded. */
object ResultState

/** An attempt whose outcome is not known yet. */
object UnchangedOutcome

object UninstallRequest {
  @Volatile var pendingResult: MethodChannel.Result? = null
}

object PollState {
  @Volatile var foreground = false
  @Volatile var isPolling = false
}

enum class StartMode { SKIP, ASK, START }

/** Connect failures (JSON strings) collected from the core until Dart takes them. */
object ConnectFailureLog {
  val failures = ArrayList<String>()
  var lastFailure: String? = null

  fun collect() {
    val failure = CoreNative.lastFailure().takeIf { it.isNotEmpty() } ?: return
    synchronized(failures) {
      failures.add(failure)
      lastFailure = failure
    }
  }
}

object PackageNames {
  /** The package of the earlier app that this one replaces. */
  fun legacyPackageName(packageName: String) = "$packageName.legacy"
}
