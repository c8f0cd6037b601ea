package com.selmevan.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Puente web↔nativo que [MainActivity] inyecta como `window.SelmevanNative`.
 *
 * La web llama a estos métodos en un hilo en segundo plano: las consultas responden al momento y
 * las órdenes pasan al [NativeBridgeHost] en el hilo principal (muestra diálogos, cambia flags de
 * la ventana y usa los gestores de voz).
 */
class SelmevanJsBridge(private val host: NativeBridgeHost) {

    interface NativeBridgeHost {
        fun hasMicPermission(): Boolean
        fun isSttAvailable(): Boolean
        fun hasLocationPermission(): Boolean
        fun isNotificationAccessGranted(): Boolean
        fun onRequestNotificationAccess()
        fun onPlayMusic(consulta: String)
        fun onSpeak(texto: String, idioma: String, personaje: String)
        fun onCancelSpeech()
        fun onStartListening(idioma: String)
        fun onStopListening()
        fun onSetModoConversacion(activo: Boolean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface fun hasMicPermission(): Boolean = host.hasMicPermission()

    @JavascriptInterface fun isSttAvailable(): Boolean = host.isSttAvailable()

    @JavascriptInterface fun hasLocationPermission(): Boolean = host.hasLocationPermission()

    @JavascriptInterface fun isNotificationAccessGranted(): Boolean = host.isNotificationAccessGranted()

    @JavascriptInterface
    fun speak(texto: String, idioma: String, personaje: String) {
        mainHandler.post { host.onSpeak(texto, idioma, personaje) }
    }

    @JavascriptInterface fun cancelSpeech() { mainHandler.post { host.onCancelSpeech() } }

    @JavascriptInterface fun startListening(idioma: String) { mainHandler.post { host.onStartListening(idioma) } }

    @JavascriptInterface fun stopListening() { mainHandler.post { host.onStopListening() } }

    @JavascriptInterface fun setModoConversacion(activo: Boolean) { mainHandler.post { host.onSetModoConversacion(activo) } }

    @JavascriptInterface fun playMusic(consulta: String) { mainHandler.post { host.onPlayMusic(consulta) } }

    @JavascriptInterface fun requestNotificationAccess() { mainHandler.post { host.onRequestNotificationAccess() } }
}
