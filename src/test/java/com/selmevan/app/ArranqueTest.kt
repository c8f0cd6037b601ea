package com.selmevan.app

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ArranqueTest : AppTest() {

    @Test
    fun abreLaWebConJavaScriptYElPuente() {
        val web = arrancar().get().webView()
        assertEquals("https://voz-asistente.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" SelmevanAndroid/0.3.0-paquete-y-firma-propios"))
        assertTrue(shadowOf(web).getJavascriptInterface("SelmevanNative") is SelmevanJsBridge)
    }

    @Test
    fun sinMicroLoExplicaLoPideYOfreceAvisosUnaVezPorInstalacion() {
        val actividad = arrancar().get()
        assertEquals(texto(R.string.mic_dialog_title), titulo(dialogo()))
        pulsarSi(dialogo()) // el sistema lo niega
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(actividad).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(texto(R.string.mic_denied_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(texto(R.string.avisos_dialog_title), titulo(dialogo()))

        ShadowAlertDialog.reset()
        conceder(Manifest.permission.RECORD_AUDIO)
        arrancar()
        assertNull(dialogo())
    }

    @Suppress("DEPRECATION")
    @Test
    fun atrasVuelveEnLaWebYSinHistorialCierra() {
        val actividad = arrancar().get()
        val web = shadowOf(actividad.webView())
        web.setCanGoBack(true)
        actividad.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(actividad.isFinishing)
        web.setCanGoBack(false)
        actividad.onBackPressed()
        assertTrue(actividad.isFinishing)
    }
}
