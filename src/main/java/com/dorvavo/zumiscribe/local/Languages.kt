package com.dorvavo.zumiscribe.local

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Management of the on-device ML Kit translation models. */
object Languages {

    /** Approximate on-device cost of one downloaded translation model. */
    const val APPROX_MB = 30

    private val manager get() = RemoteModelManager.getInstance()

    /** Language codes whose translation models are already on the device. */
    fun installed(): Set<String> =
        Tasks.await(manager.getDownloadedModels(TranslateRemoteModel::class.java), 20, TimeUnit.SECONDS)
            .map { it.language }
            .filter { it != "en" }
            .toSet()

    /**
     * This blocks up to 30 seconds and throws on timeout or failure. Tasks.await refuses the main
     * thread.
     */
    fun delete(code: String) {
        Tasks.await(manager.deleteDownloadedModel(TranslateRemoteModel.Builder(code).build()), 30, TimeUnit.SECONDS)
    }

    /** Blocking download of one translation model. Call from a background thread. */
    fun download(code: String) {
        // Default conditions put no Wi-Fi or charging requirement on the download. Tasks.await
        // throws if it fails or exceeds ten minutes.
        Tasks.await(
            manager.download(
                TranslateRemoteModel.Builder(code).build(),
                DownloadConditions.Builder().build(),
            ),
            10, TimeUnit.MINUTES,
        )
    }

    /** Every supported language as (code, display name) pairs, excluding English, sorted by name. */
    fun all(): List<Pair<String, String>> = TranslateLanguage.getAllLanguages()
        .filter { it != "en" }
        .map { it to name(it) }
        .sortedBy { it.second }

    /**
     * The name is shown in the current locale with its first letter raised, e.g. "allemand"
     * becomes "Allemand". A code giving a blank name falls back to the code.
     */
    fun name(code: String): String =
        Locale(code).getDisplayLanguage(Locale.getDefault()).replaceFirstChar { it.uppercase() }
            .ifBlank { code }
}
