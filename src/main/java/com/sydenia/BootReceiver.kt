/*
 * Reacts to the boot-completed broadcast by reading the Flutter-stored boot setting, saved VPN
 * config and server name, and reducing them to one StartMode. SKIP does nothing. ASK posts a
 * tappable notification that opens the app with a manual-connect extra. START launches
 * SingBoxVpnService in the foreground with the saved config, server name and a boot start reason.
 */
package com.sydenia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import unnamed.NotificationBuilder
import unnamed.StartMode

class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

    // Reads flutter.* keys from the Flutter shared preferences file.
    val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    val lastConfig = prefs.getString("flutter.last_vpn_config", null)
    val connectOnBoot = prefs.getBoolean("flutter.vpn_connect_on_boot", false)

    // The checks run in order, so the boot setting wins. With connect-on-boot on and no saved
    // config, the result is ASK. With a config saved but VPN consent not granted (prepare returns
    // a non-null Intent), the result is SKIP and nothing is shown.
    val mode = when {
      !connectOnBoot -> StartMode.SKIP
      lastConfig == null -> StartMode.ASK
      VpnService.prepare(context) == null -> StartMode.START
      else -> StartMode.SKIP
    }

    when (mode) {
      StartMode.SKIP -> Unit
      StartMode.ASK -> {
        // No saved config to start from: post a notification that opens the app
        // for a manual connect.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Notification channels exist only from API 26, so older releases post without creating
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val channel = NotificationChannel(
            "sydenia_boot",
            "Подключение при загрузке",
            NotificationManager.IMPORTANCE_DEFAULT,
          ).apply { description = "Когда VPN не подключился сам после перезагрузки" }
          nm.createNotificationChannel(channel)
        }
        // This is null when the package has no launcher activity; then no PendingIntent is built
        // and the notification has no tap action.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)
          ?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("tile_action", "manual_connect")
          }
        val pi = openApp?.let {
          PendingIntent.getActivity(
            context, 8, it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
          )
        }
        val notification = NotificationBuilder(context, "sydenia_boot")
          .apply {
            this.notification.icon = android.R.drawable.stat_sys_warning
            title = NotificationBuilder.textOf("VPN не подключён после перезагрузки")
            text = NotificationBuilder.textOf("Нажмите, чтобы подключиться")
            setFlag(Notification.FLAG_AUTO_CANCEL, true)
            if (pi != null) contentIntent = pi
          }
          .build()
        // With the fixed id 8, a later boot replaces this notification instead of stacking
        // another.
        nm.notify(8, notification)
      }
      StartMode.START -> {
        val serverName = prefs.getString("flutter.last_vpn_server_name", "") ?: ""
        context.startForegroundService(
          Intent(context, SingBoxVpnService::class.java).apply {
            action = "com.sydenia.START"
            putExtra("config", lastConfig)
            putExtra("serverName", serverName)
            putExtra("startReason", "boot")
          },
        )
      }
    }
  }
}
