/*
 * Holds app-wide support code: a crash handler that saves the last uncaught exception as JSON
 * before passing it on, and a UTC timestamp format shared by log writing and parsing. It also
 * keeps an in-memory event log capped at 500 lines, helpers that order log lines by their time
 * prefix, and a small notification builder. AppInitializer.install has to run first, because crash
 * capture and screen watching both depend on what it sets up.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import com.sydenia.AccessCutoffWorker
import com.sydenia.SingBoxVpnService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object AppInitializer : Thread.UncaughtExceptionHandler {
  /** The prefs file whose key "last" holds the last crash report. */
  const val CRASH_PREFS = "sydenia_crash"

  @Volatile private var context: Context? = null
  private var previous: Thread.UncaughtExceptionHandler? = null

  fun install(activity: Activity) {
    val app = activity.applicationContext
    context = app
    ScreenState.appContext = app
    val current = Thread.getDefaultUncaughtExceptionHandler()
    // A second install does not re-wrap, so the saved previous handler is never this one.
    if (current !== this) {
      previous = current
      Thread.setDefaultUncaughtExceptionHandler(this)
    }
    // The access cutoff is checked every 15 minutes, whatever the network.
    WorkChain(
      WorkManagerHolder.getInstance(app), "sydenia_access_cutoff", ExistingPolicy.KEEP,
      listOf(PeriodicWorkBuilder(AccessCutoffWorker::class.java, 0).build().apply { intervalDuration = 900_000L }), 0,
    ).enqueue()
  }

  override fun uncaughtException(thread: Thread, error: Throwable) {
    val report = JSONObject()
      .put("time", LogTime.format(Date()))
      .put("thread", thread.name)
      .put("error", error.toString())
      .put("stack", Log.getStackTraceString(error))
    // commit writes synchronously because the process may end once the previous handler runs.
    // Without a context the report is dropped.
    context?.getSharedPreferences(CRASH_PREFS, Context.MODE_PRIVATE)?.edit()?.putString("last", report.toString())?.commit()
    // Passing the error on keeps the platform's normal crash handling.
    previous?.uncaughtException(thread, error)
  }
}

/** The time prefix of log lines, "yyyy-MM-dd HH:mm:ss.SSS" in UTC, as the core writes it. */
object LogTime {
  private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

  /**
   * SimpleDateFormat is not thread-safe, so both calls lock this object.
   */
  @Synchronized fun format(date: Date): String = format.format(date)

  /**
   * The pattern prints exactly 23 characters, so only that prefix is parsed; a line without one
   * gives null.
   */
  @Synchronized fun parse(line: String): Long? = runCatching { format.parse(line.take(23))?.time }.getOrNull()
}

object AppLogger {
  private const val MAX_EVENTS = 500

  fun log(level: String, message: String) {
    Log.println(if (level == "ERROR") Log.ERROR else if (level == "WARN") Log.WARN else Log.INFO, "Sydenia", message)
    val events = SingBoxVpnService.pendingEvents
    synchronized(events) {
      events.addLast("${LogTime.format(Date())} [$level] $message")
      // Keeps the newest 500 events: adding the 501st drops the oldest.
      while (events.size > MAX_EVENTS) events.removeFirst()
    }
  }
}

object ListConverters {
  /** Pairs each line with the time of its prefix; a line without one keeps the time of the line before. */
  fun timestamped(lines: List<String>): List<Pair<Long, String>> {
    var time = 0L
    // Lines before the first prefix get time 0. For example, "<t1> a", "b", "<t2> c" gives t1, t1,
    // t2.
    return lines.map { line -> (LogTime.parse(line)?.also { time = it } ?: time) to line }
  }
}

class LogTimeComparator(@Suppress("UNUSED_PARAMETER") kind: Int) : Comparator<Pair<Long, String>> {
  /**
   * Compares times only, so a stable sort keeps lines with equal times in their given order.
   */
  override fun compare(a: Pair<Long, String>, b: Pair<Long, String>) = a.first.compareTo(b.first)
}

class NotificationChecker(context: Context) {
  val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!
}

/** Builds a notification on a channel from its parts. */
class NotificationBuilder(private val context: Context, private val channel: String) {
  /**
   * Used only as a holder for the icon and flags. build copies the icon and ORs these flags onto
   * the built notification.
   */
  val notification = Notification()
  var title: CharSequence? = null
  var text: CharSequence? = null
  var contentIntent: PendingIntent? = null

  fun setFlag(flag: Int, on: Boolean) {
    notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
  }

  fun build(): Notification = Notification.Builder(context, channel)
    .setSmallIcon(notification.icon)
    .setContentTitle(title)
    .setContentText(text)
    .setContentIntent(contentIntent)
    .build()
    .also { it.flags = it.flags or notification.flags }

  companion object {
    private const val MAX_TEXT = 5 * 1024

    /**
     * Caps text at 5120 characters: a 6000-character text keeps its first 5120, and null passes
     * through.
     */
    fun textOf(text: CharSequence?): CharSequence? = if (text != null && text.length > MAX_TEXT) text.subSequence(0, MAX_TEXT) else text
  }
}
