// Stand-in for ML Kit's model manager: keeps which translation models are on the device (English
// always is). A download fetches nothing; it marks the language as there.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.ConcurrentHashMap

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("en") }

    internal fun has(language: String) = language in downloaded

    internal fun fetch(language: String) {
        require(language in TranslateLanguage.getAllLanguages()) { "No translation model for $language" }
        downloaded += language
    }

    fun getDownloadedModels(type: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> =
        Tasks.call { downloaded.map { TranslateRemoteModel.Builder(it).build() }.toSet() }

    /**
     * The conditions are ignored and nothing is fetched; the language is only recorded, where ML
     * Kit downloads the model.
     */
    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Unit> =
        Tasks.call { fetch(model.language) }

    fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Unit> =
        Tasks.call { if (model.language != "en") downloaded -= model.language }

    companion object {
        private val instance = RemoteModelManager()

        fun getInstance() = instance
    }
}
