package com.selmevan.app

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService

/**
 * Servicio de escucha de notificaciones de la app: declararlo hace que la pantalla del sistema de
 * acceso a notificaciones muestre Selmevan.
 */
class AvisosNotificacionesService : NotificationListenerService() {

    companion object {
        /** true solo mientras la persona tiene activado el acceso a notificaciones de este servicio. */
        fun accesoConcedido(context: Context): Boolean {
            val activos = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                ?: return false
            val propio = ComponentName(context, AvisosNotificacionesService::class.java)
            return activos.split(':').any { ComponentName.unflattenFromString(it) == propio }
        }
    }
}
