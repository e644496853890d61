// Stand-in for sherpa-onnx's OfflineRecognizer: checks the model files its config names, then
// hands the decoding on to CMU Sphinx4's StreamSpeechRecognizer with its US English model.
package com.k2fsa.sherpa.onnx

import edu.cmu.sphinx.api.Configuration
import edu.cmu.sphinx.api.StreamSpeechRecognizer
import java.io.ByteArrayInputStream

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OfflineTransducerModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
)

data class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var tokens: String = "",
    var modelType: String = "",
    var numThreads: Int = 1,
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
)

/** What [OfflineRecognizer.decode] made of a stream. */
class OfflineRecognizerResult(val text: String)

/** One utterance's audio, 16 kHz mono floats in [-1, 1]. */
class OfflineStream {
    internal var samples = FloatArray(0)
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        // sherpa-onnx resamples other rates; this stub rejects anything but 16000 Hz.
        require(sampleRate == 16000) { "Only 16000 Hz is supported, got $sampleRate" }
        this.samples += samples
    }

    fun release() {}
}

/** Offline speech recogniser; the Sphinx4 model is loaded once, here. */
class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val sphinx: StreamSpeechRecognizer

    init {
        val m = config.modelConfig
        requireFiles(m.transducer.encoder, m.transducer.decoder, m.transducer.joiner, m.tokens)
        quietSphinx()
        // The model files are only checked for presence. Decoding always uses Sphinx4's US English
        // model, and the feature, thread and decoding settings are ignored.
        sphinx = StreamSpeechRecognizer(Configuration().apply {
            acousticModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us"
            dictionaryPath = "resource:/edu/cmu/sphinx/models/en-us/cmudict-en-us.dict"
            languageModelPath = "resource:/edu/cmu/sphinx/models/en-us/en-us.lm.bin"
            sampleRate = 16000
        })
    }

    fun createStream() = OfflineStream()

    /** Decodes the stream's audio, joining the hypotheses of each utterance Sphinx4 finds. */
    @Synchronized
    fun decode(stream: OfflineStream) {
        sphinx.startRecognition(ByteArrayInputStream(pcm16(stream.samples)))
        stream.text = generateSequence { sphinx.result }.map { it.hypothesis.trim() }
            .filter { it.isNotEmpty() }.joinToString(" ")
        sphinx.stopRecognition()
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
