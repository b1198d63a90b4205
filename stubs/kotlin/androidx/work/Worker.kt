// Stand-in for WorkManager's Worker: doWork runs on the work stand-in's serial executor (unnamed.WorkManagerHolder).
package androidx.work

import android.content.Context

class WorkerParameters

abstract class Worker(context: Context, val params: WorkerParameters) {
  val applicationContext: Context = context.applicationContext

  abstract fun doWork(): Result

  class Result private constructor() {
    companion object {
      fun success() = Result()
    }
  }
}
