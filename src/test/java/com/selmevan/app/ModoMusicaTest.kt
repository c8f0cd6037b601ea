package com.selmevan.app

import android.Manifest
import android.app.NotificationManager
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.speech.tts.Voice
import android.view.WindowManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

class ModoMusicaTest : AppTest() {

    private val servicio get() = ComponentName(app, ModoCocheService::class.java)

    private fun MainActivity.pantallaEncendida() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Hay una app de música que acepta búsquedas para reproducir. */
    private fun appDeMusica() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.musica"; name = "com.musica.Buscar" } }
    )

    private fun MainActivity.busquedaDeMusica() = shadowOf(this).nextStartedActivity
        ?.takeIf { it.action == MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH }
        ?.getStringExtra(SearchManager.QUERY)

    @Test
    fun elModoConversacionMantieneLaPantallaYElServicioEnPrimerPlano() {
        val control = arrancar()
        val actividad = control.get()
        actividad.puente().setModoConversacion(true)
        idle()
        assertTrue(actividad.pantallaEncendida())
        val arranque = shadowOf(app).nextStartedService
        assertEquals(servicio, arranque.component)
        val enMarcha = Robolectric.buildService(ModoCocheService::class.java, arranque).create().startCommand(0, 1).get()
        val notificacion = shadowOf(enMarcha).lastForegroundNotification
        assertEquals(texto(R.string.notif_modo_coche_title), shadowOf(notificacion).contentTitle)
        assertEquals(texto(R.string.notif_modo_coche_text), shadowOf(notificacion).contentText)
        assertEquals(R.drawable.ic_notification, notificacion.smallIcon.resId)
        val canal = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notificacion.channelId)
        assertEquals(texto(R.string.notif_modo_coche_channel_name), canal.name)

        actividad.puente().setModoConversacion(true)
        idle()
        assertNull(shadowOf(app).nextStartedService)
        actividad.puente().setModoConversacion(false)
        idle()
        assertFalse(actividad.pantallaEncendida())
        assertEquals(servicio, shadowOf(app).nextStoppedService.component)

        actividad.puente().setModoConversacion(true)
        idle()
        control.destroy()
        assertEquals(servicio, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun laMusicaDeLaWebAbreLaAppYLoDiceConLaUltimaVoz() {
        val femenina = Voice("es-es-x-female", Locale("es", "ES"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null)
        ShadowTextToSpeech.addVoice(femenina)
        ShadowTextToSpeech.addVoice(Voice("es-es-x-male", Locale("es", "ES"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null))
        val actividad = arrancar().get()
        ttsListo()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        actividad.puente().playMusic("Queen")
        idle()
        assertEquals(texto(R.string.musica_sin_app), tts.lastSpokenText)
        assertEquals(listOf("\"musica-sin-app\",\"Queen\"", "\"stt-silencio\",null"), actividad.eventos().filterNot { it.startsWith("\"tts-") }.takeLast(2))

        appDeMusica()
        actividad.puente().speak("Hola", "es-ES", "María")
        actividad.puente().playMusic("Queen")
        idle()
        assertEquals("Queen", actividad.busquedaDeMusica())
        assertEquals(app.getString(R.string.musica_confirm_con_consulta, "Queen"), tts.lastSpokenText)
        assertEquals(femenina, tts.currentVoice)
        assertEquals(listOf("\"musica-lanzada\",\"Queen\"", "\"stt-silencio\",null"), actividad.eventos().filterNot { it.startsWith("\"tts-") }.takeLast(2))
    }

    @Test
    fun porVozLaMusicaSoloSeInterceptaEnModoConversacion() {
        reconocedorDisponible()
        appDeMusica()
        conceder(Manifest.permission.RECORD_AUDIO)
        val actividad = arrancar().get()
        actividad.puente().setModoConversacion(true)
        actividad.puente().startListening("es-ES")
        idle()
        oir("pon música de Queen")
        assertEquals("Queen", actividad.busquedaDeMusica())
        assertFalse(actividad.eventos().any { it.startsWith("\"stt-resultado\"") })

        actividad.puente().setModoConversacion(false)
        actividad.puente().startListening("es-ES")
        idle()
        oir("pon música de Queen")
        assertNull(actividad.busquedaDeMusica())
        assertEquals("\"stt-resultado\",\"pon música de Queen\"", actividad.eventos().last())
    }

    @Test
    fun reconoceLosComandosDeMusicaYSuConsulta() {
        val ejemplos = mapOf(
            "Pon música" to "", "pon música de Queen" to "Queen", "Ponme música de Estopa." to "Estopa",
            "reproduce Bohemian Rhapsody" to "Bohemian Rhapsody",
            "¿qué tiempo hace?" to null, "pon una alarma a las siete" to null
        )
        ejemplos.forEach { (frase, consulta) -> assertEquals(frase, consulta, MusicaHelper.extraerConsultaMusica(frase)) }
    }
}
