package com.selmevan.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale

/**
 * Amix HABLA usando el motor de voz nativo de Android.
 *
 * El pitch por género es una heurística sobre los nombres de voz del motor (que no garantizan
 * nada).
 *
 * Foco de audio: se pide "duck" (bajar el volumen, no cortar) mientras se habla, y se suelta al
 * terminar.
 */
class VoiceOutputManager(
    private val appContext: Context,
    private val onEvent: (tipo: String) -> Unit
) {

    companion object {
        private const val TAG = "SelmevanVoiceOutput"
        private const val UTTERANCE_ID = "selmevan-tts"
    }

    private var tts: TextToSpeech? = null
    private var ready = false
    private var pendiente: Pendiente? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private data class Pendiente(val texto: String, val idioma: String, val personaje: String)

    init {
        // The init status is handled on the main thread, so ready and pendiente are only read and
        // written there.
        tts = TextToSpeech(appContext) { status ->
            mainHandler.post {
                if (status == TextToSpeech.SUCCESS) {
                    ready = true
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        // Progress callbacks may arrive on an engine thread, so each one is posted
                        // to the main thread before reaching onEvent.
                        override fun onStart(utteranceId: String?) { mainHandler.post { onEvent("tts-inicio") } }
                        // onDone and both onError variants end the same way, so the caller gets
                        // tts-fin and focus is released however the utterance ends.
                        override fun onDone(utteranceId: String?) {
                            mainHandler.post {
                                AudioFocusHelper.abandon(appContext)
                                onEvent("tts-fin")
                            }
                        }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            mainHandler.post {
                                AudioFocusHelper.abandon(appContext)
                                onEvent("tts-fin")
                            }
                        }
                        override fun onError(utteranceId: String?, errorCode: Int) {
                            mainHandler.post {
                                AudioFocusHelper.abandon(appContext)
                                onEvent("tts-fin")
                            }
                        }
                    })
                    // Only the most recent request made before init is replayed. Earlier ones are
                    // dropped.
                    pendiente?.let { p ->
                        pendiente = null
                        speak(p.texto, p.idioma, p.personaje)
                    }
                } else {
                    Log.w(TAG, "Motor TTS no disponible (status=$status) — la PWA mostrará el texto igual")
                }
            }
        }
    }

    fun speak(texto: String, idioma: String, personaje: String) {
        // After shutdown() tts is null, and speak returns without sending any event.
        val engine = tts ?: return
        if (texto.isBlank()) return
        if (!ready) {
            // Aún no terminó de inicializar el motor — se guarda solo lo último.
            pendiente = Pendiente(texto, idioma, personaje)
            return
        }
        try {
            // A blank tag falls back to es-ES, and so does one that makes forLanguageTag throw.
            val locale = try { Locale.forLanguageTag(idioma.ifBlank { "es-ES" }) } catch (e: Exception) { Locale("es", "ES") }
            engine.language = locale
            configurarVozPorPersonaje(engine, locale, personaje)

            AudioFocusHelper.requestDucking(appContext)
            // QUEUE_FLUSH cuts off whatever is being spoken. Every utterance shares one id, so
            // callbacks cannot tell them apart.
            engine.speak(texto, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo hablar: ${e.message}")
            AudioFocusHelper.abandon(appContext)
            onEvent("tts-fin") // se avisa del fin igualmente, aunque no se haya hablado
        }
    }

    fun cancel() {
        try { tts?.stop() } catch (e: Exception) {}
        AudioFocusHelper.abandon(appContext)
    }

    fun shutdown() {
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) {}
        tts = null
        // Clearing ready keeps speak from queuing a pending request that could never be replayed.
        ready = false
        AudioFocusHelper.abandon(appContext)
    }

    /**
     * Para español, elige una voz del motor instalado que coincida con el género del personaje
     * (María mujer, el resto hombre) según su nombre y, si no hay ninguna, baja el pitch para los
     * personajes masculinos como respaldo.
     */
    private fun configurarVozPorPersonaje(engine: TextToSpeech, locale: Locale, personaje: String) {
        val esEspanol = locale.language == "es"
        if (!esEspanol) {
            engine.setPitch(1.0f)
            return
        }
        // Any personaje that is not exactly "María" counts as male.
        val queremosHombre = personaje != "María"
        val candidata: Voice? = try {
            engine.voices.orEmpty().firstOrNull { v ->
                v.locale?.language == "es" && v.name.orEmpty().let { name ->
                    val femenina = name.contains("female", ignoreCase = true)
                    // "female" contains "male", so a male match must also exclude names with
                    // "female".
                    if (queremosHombre) name.contains("male", ignoreCase = true) && !femenina
                    else femenina
                }
            }
        } catch (e: Exception) { null }

        if (candidata != null) {
            try {
                engine.voice = candidata
                engine.setPitch(1.0f)
                return
            } catch (e: Exception) {}
        }
        // This is the fallback when no voice matches or setting it fails. Male characters get
        // 0.75, a quarter below normal pitch, and María keeps 1.0.
        engine.setPitch(if (queremosHombre) 0.75f else 1.0f)
    }
}
