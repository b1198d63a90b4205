/*
 * Handles the app's own update broadcast by checking the Flutter-stored restore flag and the saved
 * VPN config, then asking SingBoxVpnService to restore the session.
 */
package com.sydenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/** Restores the VPN after an app update when restore is enabled and a config is saved. */
class PackageReplacedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
    val shouldRestore =
      context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .getBoolean("flutter.vpn_restore_enabled", false)
    val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val config = prefs.getString("flutter.last_vpn_config", null)
    val lastSession =
      if (config != null) Pair(config, prefs.getString("flutter.last_vpn_server_name", "") ?: "") else null
    // All three must hold: restore on, a saved config, and VPN consent already granted (prepare
    // returns null). The RESTORE intent carries only the update reason, not the config.
    if (shouldRestore && lastSession != null && VpnService.prepare(context) == null) {
      context.startForegroundService(
        Intent(context, SingBoxVpnService::class.java)
          .setAction("com.sydenia.RESTORE")
          .putExtra("startReason", "update"),
      )
    }
  }
}
