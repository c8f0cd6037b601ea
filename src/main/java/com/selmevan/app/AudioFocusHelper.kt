package com.selmevan.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Foco de audio compartido por [VoiceOutputManager] y [VoiceInputManager]: mientras la app habla o
 * escucha pide foco transitorio que deja a las demás apps bajar el volumen ("duck") en vez de parar.
 */
object AudioFocusHelper {

    // La petición activa; null cuando no se tiene el foco, así abandon() es inocuo.
    private var peticion: AudioFocusRequest? = null

    fun requestDucking(context: Context) {
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        val actual = peticion ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        peticion = actual
        audio.requestAudioFocus(actual)
    }

    fun abandon(context: Context) {
        val actual = peticion ?: return
        peticion = null
        context.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(actual)
    }
}
