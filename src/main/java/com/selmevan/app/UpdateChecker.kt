/*
 * Fetches a JSON version file over HTTP on a background thread and compares its versionCode with
 * the caller's. When the remote code is higher and a download url is present, it builds an
 * UpdateInfo and hands it to the callback on the main thread. Otherwise it stops, with at most a
 * log warning.
 */
package com.selmevan.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Comprueba en segundo plano si hay una versión más actual publicada en el servidor.
 *
 * Lee `version.json` y solo compara `versionCode`, sin ninguna otra lógica de auto-actualización.
 *
 * Cualquier fallo de red/parseo solo se registra en el log, sin nada visible para la persona.
 */
object UpdateChecker {

    private const val TAG = "SelmevanUpdateChecker"
    private const val VERSION_URL = "https://downloads.example/descargas/version.json"

    data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String, val changelog: String)

    /**
     * A single worker thread runs overlapping calls to checkForUpdate one after another, never in
     * parallel.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun checkForUpdate(
        currentVersionCode: Int,
        onAvailable: (UpdateInfo) -> Unit
    ) {
        executor.execute {
            try {
                val conn = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w(TAG, "version.json respondió $code — sin aviso de actualización esta vez")
                    conn.disconnect()
                    return@execute
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()

                val json = JSONObject(body)
                val remoteCode = json.optInt("versionCode", -1)
                // optInt returns -1 when the key is missing or not numeric, so remoteCode <= 0
                // catches that case. For example, with current 5, a remote 7 goes on while a
                // remote 5 stops here.
                if (remoteCode <= currentVersionCode || remoteCode <= 0) return@execute // ya tiene la última

                val url = json.optString("url", "")
                // With no download url there is nothing to offer, so the callback is skipped.
                if (url.isBlank()) return@execute

                val info = UpdateInfo(
                    versionCode = remoteCode,
                    versionName = json.optString("versionName", ""),
                    url = url,
                    changelog = json.optString("changelog", "")
                )
                // Posting to the main looper lets the caller update UI directly. Each call reaches
                // the callback at most once.
                mainHandler.post { onAvailable(info) }
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo comprobar si hay versión nueva (probablemente sin red): ${e.message}")
            }
        }
    }
}
