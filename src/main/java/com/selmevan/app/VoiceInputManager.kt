package com.selmevan.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * Reconocimiento de voz nativo de Android — misma idea que [VoiceOutputManager], con
 * TextToSpeech, pero ahora para ESCUCHAR: la app NO recibe audio, recibe el TEXTO ya
 * transcrito, igual que escribir en el teclado.
 *
 * Un [SpeechRecognizer] funciona así: `startListening`, espera a que el motor de reconocimiento
 * transcriba lo que oiga, y entonces avisa por el listener — "hablas / dejas de hablar / recibes
 * una respuesta", con una única respuesta final.
 */
class VoiceInputManager(
    private val appContext: Context,
    private val onEvento: (tipo: String, valor: String?) -> Unit
) {

    companion object {
        private const val TAG = "SelmevanVoiceInput"

        fun disponible(context: Context): Boolean = try {
            SpeechRecognizer.isRecognitionAvailable(context)
        } catch (e: Exception) { false }
    }

    private var recognizer: SpeechRecognizer? = null
    private var escuchando = false

    fun estaEscuchando(): Boolean = escuchando

    fun startListening(idioma: String) {
        // Only one session at a time. A call while a session is active is ignored and sends no
        // event.
        if (escuchando) return
        if (!disponible(appContext)) { onEvento("stt-error", "no_disponible"); return }

        try {
            // The recognizer is created once and reused for later sessions. The listener is
            // attached only at creation.
            val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext).also {
                it.setRecognitionListener(listener)
                recognizer = it
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // A blank language tag falls back to es-ES.
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma.ifBlank { "es-ES" })
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // Solo la transcripción final, no resultados parciales mientras se habla.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
            }
            // The flag and the audio focus are set together, so the catch below can undo both if
            // startListening throws.
            escuchando = true
            AudioFocusHelper.requestDucking(appContext)
            sr.startListening(intent)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo arrancar el reconocedor: ${e.message}")
            escuchando = false
            AudioFocusHelper.abandon(appContext)
            onEvento("stt-error", "arranque")
        }
    }

    /**
     * Parar de escuchar antes de tiempo.
     */
    fun stopListening() {
        // The escuchando flag is not cleared here. It stays set until onResults or onError calls
        // terminado().
        try { recognizer?.stopListening() } catch (e: Exception) {}
    }

    /**
     * Focus is only abandoned if a session was still open. Otherwise terminado() has already
     * released it.
     */
    fun destroy() {
        try { recognizer?.destroy() } catch (e: Exception) {}
        recognizer = null
        if (escuchando) {
            escuchando = false
            AudioFocusHelper.abandon(appContext)
        }
    }

    /**
     * This is initialised when the object is constructed, so it already exists before any
     * startListening call can reach setRecognitionListener.
     */
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            tonoTeEscucho()
            onEvento("stt-inicio", null)
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}

        override fun onResults(results: Bundle?) {
            // terminado() runs before onEvento, so a handler that calls startListening again is
            // not blocked by the one-session guard.
            terminado()
            val texto = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()?.trim().orEmpty()
            // A blank or missing transcription is reported as silence, not as an empty result.
            if (texto.isEmpty()) onEvento("stt-silencio", null) else onEvento("stt-resultado", texto)
        }

        override fun onError(error: Int) {
            terminado()
            when (error) {
                // No match and speech timeout both mean nothing usable was heard, so they are
                // reported as silence rather than as errors.
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> onEvento("stt-silencio", null)
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> onEvento("stt-sin-permiso", null)
                else -> onEvento("stt-error", error.toString())
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * Every end of a session passes through here, so the ducking requested at start is always
     * paired with an abandon.
     */
    private fun terminado() {
        escuchando = false
        AudioFocusHelper.abandon(appContext)
    }

    /**
     * Un tono corto para avisar de que el reconocedor ya está listo para escuchar.
     */
    private fun tonoTeEscucho() {
        try {
            // Volume 40 on the ToneGenerator 0–100 scale.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // Soltar el generador 300 ms después, cuando el tono ya ha sonado.
            Handler(Looper.getMainLooper()).postDelayed({ try { tone.release() } catch (e: Exception) {} }, 300)
        } catch (e: Exception) {
            // Un tono no es algo crítico — si no suena, simplemente se sigue sin él.
        }
    }
}
