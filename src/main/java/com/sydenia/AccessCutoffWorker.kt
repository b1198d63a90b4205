/*
 * A WorkManager task that passes the application context to CoreChannelHandler.enforceCutoff and
 * reports success once that call returns.
 */
package com.sydenia

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import unnamed.CoreChannelHandler

class AccessCutoffWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {
  override fun doWork(): Result {
    CoreChannelHandler.enforceCutoff(applicationContext)
    return Result.success()
  }
}
