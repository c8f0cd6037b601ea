package com.selmevan.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * MainActivity — Carga la web dentro de un WebView y actúa como puente entre
 * la web y las APIs nativas de Android (voz, modo conversación).
 *
 * - [SelmevanJsBridge] se inyecta como "SelmevanNative".
 */
class MainActivity : AppCompatActivity(), SelmevanJsBridge.NativeBridgeHost {

    companion object {
        // URL de producción.
        private const val BASE_URL = "https://voz-asistente.example/"

        // Nombre del SharedPreferences y clave de "ofrecido avisos" para no proponer el
        // acceso a notificaciones cada vez que se abra la app.
        const val PREFS = "selmevan_prefs"
        private const val PREF_AVISOS_OFRECIDO = "avisos_ofrecido"

        // Última locutora usada por [onSpeak], para que el TTS de respaldo (p. ej. tras lanzar
        // música) use la misma voz que acaba de hablar, en vez de caer siempre a ROCKY. Misma
        // SharedPreferences que [PREF_AVISOS_OFRECIDO].
        const val PREF_ULTIMO_PERSONAJE = "ultimo_personaje"
    }

    private lateinit var webView: WebView

    // TTS independiente de la WebView.
    private var voiceOutput: VoiceOutputManager? = null
    // STT nativo, creado en onCreate.
    private var voiceInput: VoiceInputManager? = null
    // Estado de modo conversación para evitar reconfiguraciones redundantes.
    private var modoConversacionActivo = false

    // Último `idioma` recibido de la web con permiso de micro todavía pendiente. Lo guardamos
    // para relanzar la escucha solo en concedido y mandar "stt-sin-permiso" en denegado.
    private var escuchaPendienteIdioma: String? = null

    // Petición de permiso de micrófono. Si el usuario concede y había una escucha pendiente
    // (iniciada desde la web por "+" o 🔁), la relanzamos ya, sin que vuelva a pulsar nada.
    private val requestMicPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // The pending language is cleared before calling onStartListening, so a second grant
            // result cannot start a second listening session; onStartListening may set it again if
            // permission is still missing.
            escuchaPendienteIdioma?.let { idioma ->
                escuchaPendienteIdioma = null
                onStartListening(idioma)
            }
        } else {
            escuchaPendienteIdioma = null
            emitirEventoWeb("stt-sin-permiso", null)
            Toast.makeText(this, R.string.mic_denied_toast, Toast.LENGTH_LONG).show()
        }
        // Aunque deniegue micro, sí toca ofrecer el siguiente permiso (notificaciones) ahora.
        ofrecerAvisosSiToca()
    }

    // Callback de la petición de permiso de ubicación lanzada desde
    // onGeolocationPermissionsShowPrompt(). Se guarda aquí (como escuchaPendienteIdioma)
    // porque launch() es asíncrono: el resultado llega en el lambda, fuera del callback
    // original.
    private var geoCallbackPendiente: GeolocationPermissions.Callback? = null
    private var geoOrigenPendiente: String? = null

    // Petición de permiso de ubicación lanzada desde [onGeolocationPermissionsShowPrompt].
    // Sigue el mismo patrón no bloqueante que [requestMicPermission] (ver más arriba):
    // launch() es asíncrono, el resultado llega aquí, fuera del callback original.
    private val requestLocationPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permisos ->
        val concedido = permisos[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            permisos[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // The origin and callback are read before they are cleared, so the WebView gets exactly
        // one answer per prompt; retain = false means the page will ask again next time.
        geoCallbackPendiente?.invoke(geoOrigenPendiente, concedido, false)
        geoOrigenPendiente = null
        geoCallbackPendiente = null
        if (!concedido) {
            // El diálogo propio ya explicó por qué se pide; aquí solo avisamos si falla.
            Toast.makeText(this, R.string.location_denied_toast, Toast.LENGTH_LONG).show()
        }
    }

    // Descarga de actualización (OTA). Receptor + id de descarga activos.
    private var downloadReceiver: ApkUpdateInstaller.DownloadCompleteReceiver? = null
    private var pendingDownloadId: Long = -1L
    private var pendingUpdate: UpdateChecker.UpdateInfo? = null

    // Permiso para instalar paquetes desde esta app (OTA). Al volver con él concedido,
    // relanzamos la descarga guardada en [pendingUpdate].
    private val requestUnknownSources = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored; the permission is checked again directly, because the
        // settings screen does not report a meaningful result.
        if (ApkUpdateInstaller.canInstallPackages(this)) {
            pendingUpdate?.let { startApkDownload(it) }
        }
    }

    // Permiso POST_NOTIFICATIONS (necesario en API 33+) para la notificación
    // persistente del servicio de modo conversación.
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* sin acción */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        setupWebView()

        // TTS disponible desde el inicio (lo usa el modo conversación aunque la web
        // todavía no esté cargada).
        voiceOutput = VoiceOutputManager(applicationContext) { tipo ->
            emitirEventoWeb(tipo, null)
        }

        // STT: los eventos se reenvían a la web.
        voiceInput = VoiceInputManager(applicationContext) { tipo, data ->
            // En modo conversación, un "stt-resultado" que sea un comando de música
            // se intercepta para lanzar la música en lugar de emitirlo a la web.
            val consultaMusica = if (tipo == "stt-resultado" && modoConversacionActivo && data != null) {
                // Music commands are only intercepted in conversation mode. Outside that mode the
                // text always goes to the web, even if it looks like a music command.
                MusicaHelper.extraerConsultaMusica(data)
            } else null
            if (consultaMusica != null) {
                manejarComandoMusica(consultaMusica)
            } else {
                emitirEventoWeb(tipo, data)
            }
        }

        // The microphone dialog is shown first, and notification access is offered after it
        // resolves, so the two explanatory dialogs never overlap.
        requestRuntimePermissions()

        // Comprobar actualizaciones; solo se muestra algo si hay versión nueva.
        UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE) { info ->
            showUpdateDialog(info)
        }
    }

    override fun onDestroy() {
        // The download receiver is unregistered first so a download that finishes after destroy
        // does not call promptInstall on a dead activity.
        unregisterDownloadReceiver()
        voiceInput?.destroy()
        voiceOutput?.shutdown()
        // Si se sale de la app con modo conversación activo, liberar el servicio de primer plano.
        if (modoConversacionActivo) ModoCocheService.stop(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // isInitialized guards against back presses arriving before onCreate has assigned the
        // WebView.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true        // login/sesión de la SPA
            databaseEnabled = true

            // La web usa HTTPS, pero conviene ser explícitos.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(true)

            // Identificar la app para que el servidor pueda distinguir
            // tráfico nativo del de navegador.
            userAgentString = "$userAgentString SelmevanAndroid/${BuildConfig.VERSION_NAME}"
        }

        // Puente web↔nativo bajo el nombre que usa la web: window.SelmevanNative.*
        webView.addJavascriptInterface(SelmevanJsBridge(this), "SelmevanNative")

        webView.webViewClient = object : WebViewClient() {}

        webView.webChromeClient = object : WebChromeClient() {
            // La página pide permiso para capturar audio. Solo se concede si la app ya
            // tiene el permiso de micrófono; cualquier otro recurso se deniega.
            override fun onPermissionRequest(request: PermissionRequest?) {
                val safeRequest = request ?: return
                // The grant or deny runs on the UI thread, because the WebView may call this
                // method from another thread.
                runOnUiThread {
                    // Only audio is granted, and only to the app's own web origin.
                    val wantsAudio = safeRequest.resources.any { it == PermissionRequest.RESOURCE_AUDIO_CAPTURE }
                    if (wantsAudio && esOrigenPropio(safeRequest.origin?.toString())) {
                        if (hasMicPermission()) {
                            safeRequest.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                        } else {
                            safeRequest.deny()
                        }
                    } else {
                        safeRequest.deny()
                    }
                }
            }

            // La página pide permiso de ubicación. Se muestra nuestro propio AlertDialog
            // de explicación ANTES de lanzar el diálogo nativo del sistema.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?, callback: GeolocationPermissions.Callback?
            ) {
                val safeCallback = callback ?: return
                // Solo donde confiamos: con la URL remota fija, el origen debe ser la
                // propia web. Ante cualquier otro origen, denegar sin preguntar.
                if (!esOrigenPropio(origin)) {
                    // An origin that is neither the fixed host nor a path under it is refused
                    // without a dialog. Plain startsWith on the host would also match a longer
                    // host name, so the trailing slash is part of the check.
                    safeCallback.invoke(origin, false, false)
                    return
                }
                if (hasLocationPermission()) {
                    safeCallback.invoke(origin, true, false)
                    return
                }
                // Una petición a la vez: si ya hay una en vuelo, denegar la nueva.
                if (geoCallbackPendiente != null) {
                    safeCallback.invoke(origin, false, false)
                    return
                }
                // These are stored before the dialog is shown because the positive button only
                // launches the request; the answer is delivered later in
                // requestLocationPermissions.
                geoOrigenPendiente = origin
                geoCallbackPendiente = safeCallback
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.location_dialog_title)
                    .setMessage(R.string.location_dialog_message)
                    .setPositiveButton(R.string.location_dialog_positive) { _, _ ->
                        requestLocationPermissions.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ))
                    }
                    .setNegativeButton(R.string.dialog_negative) { _, _ ->
                        // Denegar sin guardar la decisión (retain = false).
                        geoCallbackPendiente?.invoke(geoOrigenPendiente, false, false)
                        geoOrigenPendiente = null
                        geoCallbackPendiente = null
                    }
                    .setCancelable(false)
                    .show()
            }
        }

        webView.loadUrl(BASE_URL)
    }

    /**
     * Entrega al JS un evento nativo tipo + data llamando a window.__selmevanNativo.evento.
     * Las cadenas se escapan a JSON.
     */
    private fun emitirEventoWeb(tipo: String, data: String?) {
        // JSONObject.quote produces a quoted, escaped JS string literal, so quotes or line breaks
        // in recognised speech cannot break the injected script. For example, `di "hola"` becomes
        // `"di \"hola\""`. A null value is sent as the literal null.
        val dataJs = if (data == null) "null" else JSONObject.quote(data)
        // The guard on window.__selmevanNativo makes the call a no-op if the page has not loaded
        // its handler yet, instead of throwing a JS error.
        val script = "window.__selmevanNativo && window.__selmevanNativo.evento(" +
                "${JSONObject.quote(tipo)},$dataJs);"
        runOnUiThread {
            // Events can arrive from the TTS or STT managers before setContentView finishes or
            // after teardown, so the isInitialized check avoids touching an unassigned lateinit.
            if (::webView.isInitialized) webView.evaluateJavascript(script, null)
        }
    }

    private fun requestRuntimePermissions() {
        // Permiso de notificaciones (API 33+) para el servicio de primer plano del modo
        // conversación. No bloquea el arranque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Permiso de micrófono: antes del diálogo del sistema se presenta un diálogo
        // explicativo y el usuario decide.
        if (!hasMicPermission()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.mic_dialog_title)
                .setMessage(R.string.mic_dialog_message)
                .setPositiveButton(R.string.mic_dialog_positive) { _, _ ->
                    requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                .setNegativeButton(R.string.dialog_negative) { _, _ ->
                    ofrecerAvisosSiToca()
                }
                .setCancelable(true)
                .show()
        } else {
            // Ya estaba concedido de antes (sin pasar por el diálogo de micro): todavía
            // toca ofrecer el acceso a notificaciones ahora.
            ofrecerAvisosSiToca()
        }
    }

    /**
     * Ofrece el acceso a notificaciones una sola vez por instalación (flag en SharedPreferences),
     * si no estaba ya concedido. Se llama tras resolver el permiso de micrófono,
     * con o sin diálogo presentado.
     */
    private fun ofrecerAvisosSiToca() {
        // If notification access is already granted, the offered flag stays unset, so the offer
        // can appear later if access is revoked.
        if (AvisosNotificacionesService.accesoConcedido(this)) return
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // The flag is written before the dialog is shown, so the offer counts as made even if the
        // user dismisses it or the activity dies. This way it is offered once per install.
        if (prefs.getBoolean(PREF_AVISOS_OFRECIDO, false)) return
        prefs.edit().putBoolean(PREF_AVISOS_OFRECIDO, true).apply()
        mostrarDialogoAvisos()
    }

    private fun mostrarDialogoAvisos() {
        AlertDialog.Builder(this)
            .setTitle(R.string.avisos_dialog_title)
            .setMessage(R.string.avisos_dialog_message)
            .setPositiveButton(R.string.avisos_dialog_positive) { _, _ ->
                try {
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                } catch (_: Exception) {
                    Toast.makeText(this, R.string.avisos_settings_error, Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(R.string.dialog_negative, null)
            .setCancelable(true)
            .show()
    }

    // ── Música fuera de la web ──

    /**
     * Lanza la música mediante [MusicaHelper].
     * Se usa desde onPlayMusic (botón de la web) y desde el resultado del STT
     * (comando de voz interceptado en modo conversación).
     */
    private fun manejarComandoMusica(consulta: String) {
        val ok = MusicaHelper.lanzar(this, consulta)
        if (ok) {
            // A blank query means generic playback, so a message without the query is used.
            val msg = if (consulta.isBlank()) getString(R.string.musica_confirm_generica)
                      else getString(R.string.musica_confirm_con_consulta, consulta)
            // Responder hablando para indicar al usuario que la app de música abrió algo.
            // Usa la voz del último personaje recordado en SharedPreferences.
            onSpeak(msg, "es-ES", ultimoPersonaje())
            emitirEventoWeb("musica-lanzada", consulta)
        } else {
            // No se pudo lanzar la música: avisar por voz en lugar de fallar en silencio.
            val msg = getString(R.string.musica_sin_app)
            onSpeak(msg, "es-ES", ultimoPersonaje())
            emitirEventoWeb("musica-sin-app", consulta)
        }
        // "stt-silencio" is always sent last, on success or failure, so the web knows this
        // utterance produced no result of its own.
        emitirEventoWeb("stt-silencio", null)
    }

    /** Última locutora usada ("Rocky" por defecto). */
    private fun ultimoPersonaje(): String = try {
        // The getString(..., "Rocky") call can still return null on the platform type, and storage
        // can throw; both cases fall back to "Rocky".
        getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_ULTIMO_PERSONAJE, "Rocky") ?: "Rocky"
    } catch (_: Exception) {
        "Rocky"
    }

    // El origen de la propia web: el host fijo o una ruta bajo él.
    private fun esOrigenPropio(origin: String?): Boolean =
        origin == "https://voz-asistente.example" || origin?.startsWith(BASE_URL) == true

    // ── NativeBridgeHost implementation ──

    override fun hasMicPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    override fun isSttAvailable(): Boolean = VoiceInputManager.disponible(this)

    override fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    override fun isNotificationAccessGranted(): Boolean =
        AvisosNotificacionesService.accesoConcedido(this)

    override fun onRequestNotificationAccess() =
        mostrarDialogoAvisos() // abre el panel del sistema tras el diálogo explicativo

    override fun onPlayMusic(consulta: String) = manejarComandoMusica(consulta)

    override fun onSpeak(texto: String, idioma: String, personaje: String) {
        // Si hay escucha activa antes de hablar, pararla para que el STT no capture el altavoz.
        if (voiceInput?.estaEscuchando() == true) {
            voiceInput?.stopListening()
        }
        // Recordar la locutora para que el TTS de respaldo la use (música, etc.). Lo recibimos
        // del cliente porque el localStorage de la web no se lee desde el lado nativo.
        try {
            // apply() writes asynchronously; failures are swallowed so speech still plays.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(PREF_ULTIMO_PERSONAJE, personaje).apply()
        } catch (_: Exception) {
            // Fallos de almacenamiento no deben romper la lectura en voz alta.
        }
        voiceOutput?.speak(texto, idioma, personaje)
    }

    override fun onCancelSpeech() {
        voiceOutput?.cancel()
    }

    override fun onStartListening(idioma: String) {
        // Sin permiso de micrófono (p. ej. usuario activó "+"/🔁 desde la web antes de haberlo
        // concedido): pedirlo ahora. Si se concede, el callback de [requestMicPermission]
        // relanza esta escucha; si se deniega, se emite "stt-sin-permiso" a la web.
        if (!hasMicPermission()) {
            // The language is kept so the permission result can resume this exact request. A later
            // call before the result overwrites it, and the latest language wins.
            escuchaPendienteIdioma = idioma
            AlertDialog.Builder(this)
                .setTitle(R.string.mic_dialog_title)
                .setMessage(R.string.mic_dialog_message)
                .setPositiveButton(R.string.mic_dialog_positive) { _, _ ->
                    requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
                .setNegativeButton(R.string.dialog_negative) { _, _ ->
                    escuchaPendienteIdioma = null
                    emitirEventoWeb("stt-sin-permiso", null)
                }
                .setCancelable(true)
                .show()
            return
        }
        // Cancelar TTS antes de escuchar para no capturar el altavoz.
        voiceOutput?.cancel()
        voiceInput?.startListening(idioma)
    }

    override fun onStopListening() {
        voiceInput?.stopListening()
    }

    override fun onSetModoConversacion(activo: Boolean) {
        // Repeated calls with the same state are ignored, so the service is not started twice and
        // the screen flag is not toggled again.
        if (activo == modoConversacionActivo) return
        modoConversacionActivo = activo
        if (activo) {
            // Evitar que se apague la pantalla mientras se escucha.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Servicio en primer plano (notificación persistente) durante el modo conversación.
            ModoCocheService.start(this)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ModoCocheService.stop(this)
        }
    }

    // ── Actualización OTA ────────────────────────────────────────────────────

    /** Diálogo de "hay versión nueva" → al confirmar, comprueba el permiso y descarga. */
    private fun showUpdateDialog(info: UpdateChecker.UpdateInfo) {
        // The update is kept so requestUnknownSources can restart it after the user returns from
        // the system settings screen.
        pendingUpdate = info
        // An empty changelog falls back to a line with the version name, so the dialog never has
        // an empty message.
        val notas = info.changelog.ifBlank { "Versión ${info.versionName}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.update_dialog_title)
            .setMessage(notas)
            .setPositiveButton(R.string.update_dialog_positive) { _, _ -> beginUpdate(info) }
            .setNegativeButton(R.string.update_dialog_negative, null)
            .setCancelable(true)
            .show()
    }

    /** Si falta el permiso de instalar desde esta app, lo abre; si no, descarga directo. */
    private fun beginUpdate(info: UpdateChecker.UpdateInfo) {
        if (!ApkUpdateInstaller.canInstallPackages(this)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.update_unknown_sources_title)
                .setMessage(R.string.update_unknown_sources_message)
                .setPositiveButton(R.string.update_unknown_sources_positive) { _, _ ->
                    requestUnknownSources.launch(ApkUpdateInstaller.buildUnknownSourcesIntent(this))
                }
                .setCancelable(true)
                .show()
            return
        }
        startApkDownload(info)
    }

    /** Inicia la descarga del APK y deja un receptor escuchando el fin de descarga. */
    private fun startApkDownload(info: UpdateChecker.UpdateInfo) {
        Toast.makeText(this, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        // Any previous receiver is removed before a new download starts, so only the latest
        // download id can trigger the install prompt.
        unregisterDownloadReceiver()
        pendingDownloadId = ApkUpdateInstaller.startDownload(this, info.url)
        // The receiver is given the id, so completions of other downloads do not prompt an
        // install.
        val receiver = ApkUpdateInstaller.DownloadCompleteReceiver(pendingDownloadId) {
            ApkUpdateInstaller.promptInstall(this)
        }
        downloadReceiver = receiver
        val filter = ApkUpdateInstaller.DownloadCompleteReceiver.filter()
        // From API 33 an export flag is mandatory for receivers not bound to system-protected
        // broadcasts. It is exported because the download-complete broadcast comes from the system
        // download manager process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            registerReceiver(receiver, filter)
        }
    }

    private fun unregisterDownloadReceiver() {
        downloadReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; this is ignored so the method can be called repeatedly.
            try { unregisterReceiver(it) } catch (_: IllegalArgumentException) { }
        }
        downloadReceiver = null
    }
}
