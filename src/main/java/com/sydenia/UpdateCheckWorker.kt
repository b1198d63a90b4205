package com.sydenia

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import unnamed.AppLogger
import unnamed.PollState
import unnamed.ReleaseReferenceRunnable
import unnamed.UpdateCallbackRunnable

/** Runs the stored update-check callback without UI, waiting up to three minutes. */
class UpdateCheckWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {

  companion object {
    private val mainHandler = Handler(Looper.getMainLooper())
  }

  override fun doWork(): Result {
    val context = applicationContext
    // Skip while a poll is already running.
    if (PollState.isPolling) {
      return Result.success()
    }
    val callbackHandle =
      context
        .getSharedPreferences("sydenia_update_check", Context.MODE_PRIVATE)
        .getLong("callback_handle", 0L)
    // Zero means no callback handle was stored, so there is nothing to run.
    if (callbackHandle == 0L) {
      return Result.success()
    }

    val done = CountDownLatch(1)
    val engineRef = AtomicReference<Any?>(null)
    mainHandler.post(UpdateCallbackRunnable(context, callbackHandle, done, engineRef))
    // Blocks this worker thread, not the main thread. The posted runnable holds done, and after
    // three minutes the worker goes on anyway.
    if (!done.await(3, TimeUnit.MINUTES)) {
      AppLogger.log("WARN", "Проверка обновления без экрана не уложилась в срок")
    } else {
      AppLogger.log("INFO", "Проверка обновления без экрана прошла")
    }
    // Posted on both paths so engineRef is released on the main thread even after a timeout.
    mainHandler.post(ReleaseReferenceRunnable(engineRef, 11))
    // Success even on timeout, so WorkManager does not retry.
    return Result.success()
  }
}
