package com.selmevan.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

class ActualizacionTest : AppTest() {

    private val apk = "https://downloads.example/descargas/selmevan-0.4.0.apk"
    private lateinit var servidor: HttpServer
    // Lo que sirve version.json; null da un 404.
    private var versionJson: String? = null

    @Before
    fun servirVersion() {
        servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        servidor.createContext("/descargas/version.json") { intercambio ->
            val cuerpo = versionJson?.toByteArray()
            intercambio.sendResponseHeaders(if (cuerpo == null) 404 else 200, cuerpo?.size?.toLong() ?: -1)
            cuerpo?.let { intercambio.responseBody.write(it) }
            intercambio.close()
        }
        servidor.start()
        System.setProperty(RedLocal.PUERTO, servidor.address.port.toString())
    }

    @After
    fun pararServidor() = servidor.stop(0)

    private fun version(codigo: Int) =
        """{"versionCode":$codigo,"versionName":"0.4.0","url":"$apk","changelog":"Voces nuevas"}"""

    /** Arranca y espera a que termine la comprobación de versión en segundo plano. */
    private fun arrancarYComprobar(): MainActivity {
        val actividad = arrancar().get()
        ReflectionHelpers.getStaticField<ExecutorService>(UpdateChecker::class.java, "executor").submit {}.get()
        idle()
        return actividad
    }

    private fun descargas() = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun descargaTerminada(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
    }

    @Test
    fun unaVersionNuevaSeDescargaYSeInstalaSuApk() {
        versionJson = version(4)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val actividad = arrancarYComprobar()
        assertEquals(texto(R.string.update_dialog_title), titulo(dialogo()))
        assertEquals("Voces nuevas", shadowOf(dialogo()).message.toString())
        pulsarSi(dialogo())
        assertEquals(1, descargas().requestCount)
        assertEquals(apk, shadowOf(descargas().getRequest(0)).uri.toString())

        shadowOf(actividad).clearNextStartedActivities()
        descargaTerminada(7)
        assertNull(shadowOf(actividad).nextStartedActivity)
        descargaTerminada(0)
        val instalador = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("content", instalador.data!!.scheme)
        assertEquals("com.selmevan.app.fileprovider", instalador.data!!.authority)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sinPermisoDeInstalarPasaPorElAjusteDelSistemaYDescarga() {
        versionJson = version(4)
        val actividad = arrancarYComprobar()
        pulsarSi(dialogo())
        assertEquals(texto(R.string.update_unknown_sources_title), titulo(dialogo()))
        pulsarSi(dialogo())
        val ajuste = shadowOf(actividad).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.action)
        assertEquals("package:com.selmevan.app", ajuste.dataString)
        assertEquals(0, descargas().requestCount)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(actividad).receiveResult(ajuste, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(apk, shadowOf(descargas().getRequest(0)).uri.toString())
    }

    @Test
    fun sinVersionNuevaOSinVersionJsonNoSeOfreceNada() {
        conceder(Manifest.permission.RECORD_AUDIO)
        versionJson = version(3)
        arrancarYComprobar()
        versionJson = null
        arrancarYComprobar()
        assertEquals(listOf(texto(R.string.avisos_dialog_title)), ShadowAlertDialog.getShownDialogs().map { titulo(it as AlertDialog) })
    }
}
