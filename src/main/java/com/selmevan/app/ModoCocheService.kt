package com.selmevan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Servicio en primer plano del modo conversación: mientras está activo muestra una notificación
 * persistente para que el sistema no corte el micrófono con la app en segundo plano.
 */
class ModoCocheService : Service() {

    companion object {
        private const val CANAL = "modo_coche"
        private const val NOTIFICACION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ModoCocheService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ModoCocheService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val canal = NotificationChannel(
            CANAL, getString(R.string.notif_modo_coche_channel_name), NotificationManager.IMPORTANCE_LOW
        ).apply { description = getString(R.string.notif_modo_coche_channel_desc) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(canal)
        val notificacion = NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.notif_modo_coche_title))
            .setContentText(getString(R.string.notif_modo_coche_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICACION_ID, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICACION_ID, notificacion)
        }
        return START_NOT_STICKY
    }
}
