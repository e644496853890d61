// Stand-in for ML Kit's on-device translation: the language list is ML Kit's, and a client
// translates by handing the text on to Debian's Apertium (`apertium -u eng-spa`), which has only
// some pairs.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import java.io.Closeable
import java.util.Locale

object TranslateLanguage {
    fun getAllLanguages(): List<String> = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )
}

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
    private val manager = RemoteModelManager.getInstance()

    /**
     * The conditions are ignored and the two codes are only recorded, where ML Kit downloads any
     * missing model.
     */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Unit> = Tasks.call {
        manager.fetch(options.source)
        manager.fetch(options.target)
    }

    fun translate(text: String): Task<String> = Tasks.call {
        for (code in listOf(options.source, options.target)) {
            check(manager.has(code)) { "The $code model is not downloaded." }
        }
        // For example, en to es gives the mode eng-spa; a pair Apertium lacks fails here, where ML
        // Kit would translate it.
        val mode = Locale(options.source).isO3Language + "-" + Locale(options.target).isO3Language
        val process = ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start()
        process.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        val out = process.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        check(process.waitFor() == 0) { "Apertium cannot translate $mode: ${out.trim()}" }
        out.trimEnd()
    }

    /**
     * Releases nothing, unlike ML Kit's close.
     */
    override fun close() {}
}
