package com.selmevan.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URL
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

/** WebView que guarda todo el JavaScript evaluado, no solo el último. */
@Implements(WebView::class)
class RegistroWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Lleva las peticiones https de la app (la de version.json) al servidor de pruebas de este equipo,
 * en el puerto de la propiedad [PUERTO]; sin servidor, la conexión se rechaza al momento.
 */
object RedLocal : URLStreamHandlerFactory {
    const val PUERTO = "selmevan.test.puerto"

    override fun createURLStreamHandler(protocolo: String) = if (protocolo != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL) =
            URL("http", "127.0.0.1", System.getProperty(PUERTO, "1").toInt(), u.file).openConnection()
    }

    init {
        // La fábrica solo se puede poner una vez por JVM, y cada sandbox de Robolectric carga esta clase de nuevo.
        if (System.getProperty(PUERTO) == null) {
            URL.setURLStreamHandlerFactory(this)
            System.setProperty(PUERTO, "1")
        }
    }
}

/** Arranca MainActivity como Robolectric la aloja y habla con ella por el puente de la web. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RegistroWebView::class])
abstract class AppTest {
    init { RedLocal }

    val app get() = RuntimeEnvironment.getApplication()

    fun conceder(vararg permisos: String) = shadowOf(app).grantPermissions(*permisos)

    fun arrancar(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun MainActivity.puente() = shadowOf(webView()).getJavascriptInterface("SelmevanNative") as SelmevanJsBridge

    /** Los eventos que la página ha recibido, como `"tipo",dato`. */
    fun MainActivity.eventos() = Shadow.extract<RegistroWebView>(webView()).scripts
        .map { it.substringAfter(".evento(").removeSuffix(");") }

    fun dialogo(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun titulo(d: AlertDialog?) = d?.let { shadowOf(it).title.toString() }

    fun pulsarSi(d: AlertDialog?) {
        d!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun texto(id: Int) = app.getString(id)

    /** Hay un servicio de reconocimiento de voz instalado. */
    fun reconocedorDisponible() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(RecognitionService.SERVICE_INTERFACE),
        ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.voz"; name = "com.voz.Reconocedor" } }
    )

    fun reconocedor() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /** El reconocedor transcribe [frase]. */
    fun oir(frase: String) {
        reconocedor().triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(frase))
        })
        idle()
    }

    /** El motor de voz termina de arrancar. */
    fun ttsListo() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
    }
}
