/*
 * Turns the installer's status broadcast into a short outcome string such as "installed" or
 * "failed:storage" and saves it in the update_install prefs. A pending-user-action status instead
 * opens the system confirmation screen and records nothing; the final status comes in a later
 * broadcast.
 */
package com.sydenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Records the PackageInstaller status of an update for takeUpdateInstallResult and takeUpdateResult. */
class UpdateInstallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a status reads as STATUS_FAILURE, which has no case below and becomes
    // "failed:other".
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      @Suppress("DEPRECATION")
      val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
      // The activity is started from a receiver context, so it needs FLAG_ACTIVITY_NEW_TASK.
      context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      return
    }
    val outcome = when (status) {
      PackageInstaller.STATUS_SUCCESS -> "installed"
      PackageInstaller.STATUS_FAILURE_ABORTED -> "failed:aborted"
      PackageInstaller.STATUS_FAILURE_BLOCKED -> "failed:blocked"
      PackageInstaller.STATUS_FAILURE_CONFLICT -> "failed:conflict"
      PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "failed:incompatible"
      PackageInstaller.STATUS_FAILURE_INVALID -> "failed:invalid"
      PackageInstaller.STATUS_FAILURE_STORAGE -> "failed:storage"
      else -> "failed:other"
    }
    // Both keys get the same outcome because they are taken separately. installUpdate clears only
    // the attempt_* keys before a new session.
    context.getSharedPreferences("update_install", Context.MODE_PRIVATE).edit()
      .putString("last_result", outcome)
      .putString("attempt_outcome", outcome)
      .putString("attempt_message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
      .apply()
  }
}
