package com.selmevan.app

import android.app.Activity
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.MediaStore

/** Música fuera de la web: reconoce los comandos de voz de música y los pasa a la app de música. */
object MusicaHelper {

    // "pon música", "ponme música de Estopa", "reproduce música de Queen"...
    private val PEDIR_MUSICA = Regex("""^(?:pon(?:me)?|reproduce)\s+m[uú]sica(?:\s+de\s+(.+))?$""", RegexOption.IGNORE_CASE)
    // "reproduce Bohemian Rhapsody"
    private val REPRODUCIR = Regex("""^reproduce\s+(.+)$""", RegexOption.IGNORE_CASE)

    /**
     * null si [texto] no es un comando de música; "" para "pon música" sin más; si no, lo que hay
     * que buscar.
     */
    fun extraerConsultaMusica(texto: String): String? {
        val frase = texto.trim().trim('.', ',', '!', '?', '¡', '¿').trim()
        PEDIR_MUSICA.matchEntire(frase)?.let { return it.groupValues[1].trim() }
        return REPRODUCIR.matchEntire(frase)?.groupValues?.get(1)?.trim()
    }

    /** Pide a la app de música instalada que reproduzca [consulta]; false si ninguna la acepta. */
    fun lanzar(context: Context, consulta: String): Boolean {
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
            .putExtra(SearchManager.QUERY, consulta)
        // Consulta vacía: reproducción genérica ("pon algo de música").
        if (consulta.isBlank()) intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*")
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
