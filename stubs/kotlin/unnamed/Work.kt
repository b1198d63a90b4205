// Stand-in for the WorkManager pieces that the app names: unique periodic work, kept under its name, runs on
// a serial executor each interval (Handler time on the main looper) while its network constraint holds.
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.Executor
import java.util.concurrent.Executors

enum class NetworkType { CONNECTED }

enum class WorkPolicy { KEEP, UPDATE }

enum class ExistingPolicy { KEEP, REPLACE }

class NetworkConstraints(
  val networkType: NetworkType,
  val requiresCharging: Boolean,
  val requiresDeviceIdle: Boolean,
  val requiresBatteryNotLow: Boolean,
  val requiresStorageNotLow: Boolean,
  val contentTriggerUpdateDelay: Long,
  val contentTriggerMaxDelay: Long,
  val contentUriTriggers: Set<Any>,
)

class PeriodicWork(val workerClass: Class<out Worker>) {
  var intervalDuration = 0L
  var flexDuration = 0L
  var constraints: NetworkConstraints? = null
}

class PeriodicWorkBuilder(workerClass: Class<out Worker>, repeatHours: Int) {
  val workSpec = PeriodicWork(workerClass).apply { intervalDuration = repeatHours * 3_600_000L }

  fun build() = workSpec
}

class TaskExecutor : Executor by Executors.newSingleThreadExecutor() {
  val serialExecutor: Executor get() = this
}

class WorkManagerHolder private constructor(val context: Context) {
  val taskExecutor = TaskExecutor()
  private val handler = Handler(Looper.getMainLooper())
  private val unique = HashMap<String, PeriodicWork>()

  @Synchronized
  fun enqueueUnique(name: String, policy: ExistingPolicy, work: PeriodicWork) {
    if (policy == ExistingPolicy.KEEP && name in unique) return
    unique[name] = work
    schedule(name, work)
  }

  private fun schedule(name: String, work: PeriodicWork) {
    // The first run comes only after a full interval has passed, unlike WorkManager, which can run
    // a periodic request's first period right away.
    handler.postDelayed({
      if (synchronized(this) { unique[name] } !== work) return@postDelayed
      if (constraintHolds(work)) {
        taskExecutor.serialExecutor.execute {
          work.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters()).doWork()
        }
      }
      schedule(name, work)
    }, work.intervalDuration)
  }

  /**
   * Only the network type is checked; charging, idle, battery and storage requirements are
   * ignored, unlike WorkManager, which waits for every constraint.
   */
  private fun constraintHolds(work: PeriodicWork): Boolean {
    if (work.constraints?.networkType != NetworkType.CONNECTED) return true
    val cm = context.getSystemService(ConnectivityManager::class.java)
    @Suppress("DEPRECATION")
    return cm?.activeNetworkInfo?.isConnected == true
  }

  companion object {
    private var instance: WorkManagerHolder? = null

    @Synchronized
    fun getInstance(context: Context): WorkManagerHolder {
      val app = context.applicationContext
      return instance?.takeIf { it.context === app } ?: WorkManagerHolder(app).also { instance = it }
    }
  }
}

class WorkChain(
  private val workManager: WorkManagerHolder,
  private val name: String,
  private val policy: ExistingPolicy,
  private val requests: List<PeriodicWork>,
  @Suppress("UNUSED_PARAMETER") kind: Int,
) {
  fun enqueue() = requests.forEach { workManager.enqueueUnique(name, policy, it) }
}

/** Completion signal of an enqueue operation. */
class WorkSignal(@Suppress("UNUSED_PARAMETER") kind: Int) {
  @Volatile var done = false
}

/** Enqueues a request under UPDATE: the new request replaces the one kept under its worker's name. */
class WorkEnqueuer(
  private val request: PeriodicWork,
  private val workManager: WorkManagerHolder,
  private val operation: WorkSignal,
  @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
  override fun run() {
    workManager.enqueueUnique(request.workerClass.name, ExistingPolicy.REPLACE, request)
    operation.done = true
  }
}

object WorkLogger {
  fun get(): WorkLogger = this.also { Log.w("WorkManager", "interval or flex below the minimum, clamped") }
}
