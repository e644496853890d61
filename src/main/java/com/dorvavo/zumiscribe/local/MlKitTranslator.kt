/*
 * Translates text on-device with ML Kit, caching one client per source and target pair so prepare
 * and translate reuse the same model. Both block the calling thread until the task finishes or
 * times out.
 */
package com.dorvavo.zumiscribe.local

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import com.dorvavo.zumiscribe.local.bridge.Translator
import java.util.HashMap
import java.util.concurrent.TimeUnit

/** Google ML Kit translation — one on-device client per language pair. */
class MlKitTranslator : Translator {

    /**
     * Keyed by "source>target", e.g. "de>en", so each direction gets its own client.
     */
    private val clients = HashMap<String, com.google.mlkit.nl.translate.Translator>()

    override fun languages(): List<String> = TranslateLanguage.getAllLanguages()

    /**
     * Synchronized together with close, so two threads can't create duplicate clients for one pair
     * or race a clear.
     */
    @Synchronized
    private fun client(source: String, target: String): com.google.mlkit.nl.translate.Translator =
        clients.getOrPut("$source>$target") {
            Translation.getClient(
                TranslatorOptions.Builder().setSourceLanguage(source).setTargetLanguage(target).build()
            )
        }

    override fun prepare(source: String, target: String) {
        Tasks.await(client(source, target).downloadModelIfNeeded(DownloadConditions.Builder().build()),
            10, TimeUnit.MINUTES)
    }

    override fun translate(source: String, target: String, text: String): String =
        Tasks.await(client(source, target).translate(text), 30, TimeUnit.SECONDS)

    @Synchronized
    fun close() {
        // After clearing, the next client call builds a new client rather than returning a closed
        // one.
        clients.values.forEach { it.close() }
        clients.clear()
    }
}
