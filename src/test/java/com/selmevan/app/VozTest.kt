/*
 * Drives MainActivity's web bridge through Robolectric shadows of text-to-speech, speech
 * recognition, audio focus and permissions. It checks both the engine-side effects and the event
 * strings the bridge reports back. Each test starts the activity through AppTest helpers, calls a
 * bridge method, runs idle() so posted work executes, and then reads shadow state or
 * actividad.eventos(). In the listening tests, recognizer availability is set before arrancar(),
 * and ttsListo() controls when queued speech reaches the engine.
 */
package com.selmevan.app

import android.Manifest
import android.content.ComponentName
import android.media.AudioManager
import android.os.Binder
import android.provider.Settings
import android.speech.IRecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

class VozTest : AppTest() {

    /**
     * Reads the most recently created TextToSpeech instance, so it assumes the activity created it
     * and no later instance replaced it.
     */
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * Returns the language tag from the last recognizer intent, which shows which startListening
     * call actually reached the recognizer.
     */
    private fun idiomaEscuchado() = reconocedor().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE)

    /** Con reconocedor y permiso de micro, la web empieza a escuchar en es-ES. */
    private fun escuchandoEnEspanol(): MainActivity {
        reconocedorDisponible()
        conceder(Manifest.permission.RECORD_AUDIO)
        return arrancar().get().apply {
            puente().startListening("es-ES")
            idle()
        }
    }

    @Test
    fun hablaCuandoElMotorEstaListoYAvisaALaWeb() {
        val actividad = arrancar().get()
        actividad.puente().speak("Hola", "es-ES", "María")
        idle()
        // Speech requested before the engine is ready is held rather than dropped: nothing is
        // spoken until ttsListo(), and then "Hola" comes out.
        assertNull(tts().lastSpokenText)
        ttsListo()
        assertEquals("Hola", tts().lastSpokenText)
        assertEquals(Locale.forLanguageTag("es-ES"), tts().currentLanguage)
        // Each event is recorded as a quoted name plus a JSON-style argument, null when there is
        // none, and one utterance yields both a start and an end event.
        assertEquals(listOf("\"tts-inicio\",null", "\"tts-fin\",null"), actividad.eventos())
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val foco = audio.lastAudioFocusRequest.audioFocusRequest
        // Focus is requested as transient with ducking, and the same request is abandoned
        // afterwards.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, foco.focusGain)
        assertEquals(foco, audio.lastAbandonedAudioFocusRequest)
        // The character name passed to speak is persisted under PREF_ULTIMO_PERSONAJE.
        assertEquals("María", app.getSharedPreferences(MainActivity.PREFS, 0).getString(MainActivity.PREF_ULTIMO_PERSONAJE, null))
    }

    @Test
    fun laVozSeEligePorPersonaje() {
        // The two Spanish voices differ only by name. "Rocky" must pick the male voice and "María"
        // the female one, and switching back shows the choice is made on each call.
        val femenina = Voice("es-es-x-female", Locale("es", "ES"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null)
        val masculina = Voice("es-es-x-male", Locale("es", "ES"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null)
        ShadowTextToSpeech.addVoice(femenina)
        ShadowTextToSpeech.addVoice(masculina)
        val puente = arrancar().get().puente()
        ttsListo()
        puente.speak("Hola", "es-ES", "Rocky")
        idle()
        assertEquals(masculina, tts().currentVoice)
        puente.speak("Hola", "es-ES", "María")
        idle()
        assertEquals(femenina, tts().currentVoice)
    }

    @Test
    fun cancelarParaElMotor() {
        val actividad = arrancar().get()
        ttsListo()
        actividad.puente().cancelSpeech()
        idle()
        assertTrue(tts().isStopped)
    }

    @Test
    fun escuchaYEntregaElTextoOElSilencio() {
        val actividad = escuchandoEnEspanol()
        assertEquals("es-ES", idiomaEscuchado())
        oir("qué hora es")
        actividad.puente().startListening("es-ES")
        idle()
        // ERROR_NO_MATCH is reported to the web as stt-silencio.
        reconocedor().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertEquals(listOf("\"stt-resultado\",\"qué hora es\"", "\"stt-silencio\",null"), actividad.eventos())
    }

    @Test
    fun unaEscuchaALaVezYLasComillasLleganIntactas() {
        reconocedorDisponible()
        conceder(Manifest.permission.RECORD_AUDIO)
        val actividad = arrancar().get()
        actividad.puente().startListening("es-ES")
        // The second call arrives while the first session is open and is ignored, so the
        // recognizer still holds es-ES.
        actividad.puente().startListening("en-US")
        idle()
        assertEquals("es-ES", idiomaEscuchado())
        oir("di \"hola\"")
        // Quotes in the recognized text arrive backslash-escaped inside the event argument.
        assertEquals(listOf("\"stt-resultado\",\"di \\\"hola\\\"\""), actividad.eventos())
        // Once a result has been delivered, a new request with en-US is accepted.
        actividad.puente().startListening("en-US")
        idle()
        assertEquals("en-US", idiomaEscuchado())
    }

    @Test
    fun sinPermisoDeMicroLoPideYEscuchaOAvisaDeLaNegativa() {
        reconocedorDisponible()
        val actividad = arrancar().get()
        actividad.puente().startListening("es-ES")
        idle()
        conceder(Manifest.permission.RECORD_AUDIO)
        // Without permission a dialog appears, and confirming it after granting starts listening
        // in the requested language. A dialog titled avisos_dialog_title is then showing.
        pulsarSi(dialogo())
        assertEquals("es-ES", idiomaEscuchado())
        assertEquals(texto(R.string.avisos_dialog_title), titulo(dialogo()))

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        actividad.puente().startListening("en-US")
        idle()
        // With permission denied, confirming the dialog makes stt-sin-permiso the last event.
        pulsarSi(dialogo())
        assertEquals("\"stt-sin-permiso\",null", actividad.eventos().last())
    }

    @Test
    fun pararLaEscuchaParaElReconocedor() {
        val actividad = escuchandoEnEspanol()
        val llamadas = mutableListOf<String>()
        // The proxy implements IRecognitionService and records each method name called on it.
        // asBinder gets a real Binder, while every other method returns null.
        val servicio = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionService::class.java)) { _, metodo, _ ->
            llamadas += metodo.name
            if (metodo.name == "asBinder") Binder() else null
        }
        // The proxy is written into mService of the latest recognizer's mDelegate, so the bridge's
        // stopListening reaches it.
        val impl = ReflectionHelpers.getField<Any>(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "mDelegate")
        ReflectionHelpers.setField(impl, "mService", servicio)
        actividad.puente().stopListening()
        idle()
        assertTrue("stopListening" in llamadas)
    }

    @Test
    fun lasConsultasRespondenDelEstadoReal() {
        val puente = arrancar().get().puente()
        // Right after start, with nothing granted or configured, every query returns false.
        assertFalse(puente.hasMicPermission() || puente.isSttAvailable() ||
            puente.hasLocationPermission() || puente.isNotificationAccessGranted())
        conceder(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION)
        reconocedorDisponible()
        // The flattened component name of AvisosNotificacionesService is stored in
        // enabled_notification_listeners, and this setting is what isNotificationAccessGranted is
        // checked against here.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, AvisosNotificacionesService::class.java).flattenToString())
        assertTrue(puente.hasMicPermission() && puente.isSttAvailable() &&
            puente.hasLocationPermission() && puente.isNotificationAccessGranted())
    }
}
