package com.selmevan.app

import android.Manifest
import android.content.ComponentName
import android.net.Uri
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AvisosPermisosTest : AppTest() {

    /** Petición de permisos de la página, que recuerda cómo se respondió. */
    class Peticion(private vararg val recursos: String, private val origen: String = "https://voz-asistente.example/") : PermissionRequest() {
        var respuesta: List<String>? = null
        override fun getOrigin(): Uri = Uri.parse(origen)
        override fun getResources() = arrayOf(*recursos)
        override fun grant(concedidos: Array<String>) { respuesta = concedidos.toList() }
        override fun deny() { respuesta = emptyList() }
    }

    private fun MainActivity.cliente() = shadowOf(webView()).webChromeClient

    @Test
    fun conAccesoNoSeOfreceYLaWebPuedeAbrirElPanelDelSistema() {
        conceder(Manifest.permission.RECORD_AUDIO)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, AvisosNotificacionesService::class.java).flattenToString())
        val actividad = arrancar().get()
        assertNull(dialogo())
        assertTrue(actividad.puente().isNotificationAccessGranted())

        actividad.puente().requestNotificationAccess()
        idle()
        assertEquals(texto(R.string.avisos_dialog_title), titulo(dialogo()))
        pulsarSi(dialogo())
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(actividad).nextStartedActivity.action)

        shadowOf(app).checkActivities(true)
        actividad.puente().requestNotificationAccess()
        idle()
        pulsarSi(dialogo())
        assertEquals(texto(R.string.avisos_settings_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laPaginaSoloCapturaAudioConPermisoDeMicro() {
        val actividad = arrancar().get()
        val sinPermiso = Peticion(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        actividad.cliente().onPermissionRequest(sinPermiso)
        conceder(Manifest.permission.RECORD_AUDIO)
        val conPermiso = Peticion(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        actividad.cliente().onPermissionRequest(conPermiso)
        val otra = Peticion(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        actividad.cliente().onPermissionRequest(otra)
        val ajena = Peticion(PermissionRequest.RESOURCE_AUDIO_CAPTURE, origen = "https://voz-asistente.example.evil/")
        actividad.cliente().onPermissionRequest(ajena)
        idle()
        assertEquals(emptyList<String>(), sinPermiso.respuesta)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), conPermiso.respuesta)
        assertEquals(emptyList<String>(), otra.respuesta)
        assertEquals(emptyList<String>(), ajena.respuesta)
    }

    @Test
    fun laUbicacionSoloParaLaWebPropiaYConUnaRespuestaPorPeticion() {
        val actividad = arrancar().get()
        ShadowAlertDialog.reset()
        val respuestas = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origen, permitido, _ -> respuestas += origen to permitido }
        val propia = "https://voz-asistente.example"

        actividad.cliente().onGeolocationPermissionsShowPrompt("https://voz-asistente.example.evil", callback)
        assertNull(dialogo())
        assertEquals(listOf("https://voz-asistente.example.evil" to false), respuestas)

        respuestas.clear()
        actividad.cliente().onGeolocationPermissionsShowPrompt(propia, callback)
        assertEquals(texto(R.string.location_dialog_title), titulo(dialogo()))
        pulsarSi(dialogo()) // el sistema lo niega
        assertEquals(listOf(propia to false), respuestas)
        assertEquals(texto(R.string.location_denied_toast), ShadowToast.getTextOfLatestToast())

        respuestas.clear()
        actividad.cliente().onGeolocationPermissionsShowPrompt("$propia/mapa", callback)
        conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        pulsarSi(dialogo())
        assertEquals(listOf("$propia/mapa" to true), respuestas)

        respuestas.clear()
        ShadowAlertDialog.reset()
        actividad.cliente().onGeolocationPermissionsShowPrompt(propia, callback)
        assertNull(dialogo())
        assertEquals(listOf(propia to true), respuestas)
    }
}
