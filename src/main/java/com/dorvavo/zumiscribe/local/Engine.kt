/*
 * Loads an offline NeMo transducer recogniser once at construction, adds a speaker embedding
 * extractor when the speaker models are found, and records how long that took. transcribe runs
 * each utterance through a fresh stream on the shared recogniser. newVad and newTracker hand out
 * per-caller helpers. diarize builds, runs and frees its own pyannote-plus-titanet pipeline on
 * every call. The recogniser and extractor are held until release(), which must come last, since
 * later calls would use freed native objects.
 */
package com.dorvavo.zumiscribe.local

import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import com.dorvavo.zumiscribe.local.bridge.LiveSession
import java.io.File

/**
 * The NeMo transducer recogniser plus (optionally) a speaker embedding extractor and offline
 * speaker diarization, all backed by sherpa-onnx with the model files found under [base].
 */
class Engine(private val base: File, val threads: Int) {

    /**
     * Shared by every transcribe call; each call opens and closes its own stream on it.
     */
    private val recognizer: OfflineRecognizer
    private val extractor: SpeakerEmbeddingExtractor?   // null unless the speaker models are present
    val loadMs: Long

    init {
        // Timing starts before both model loads, so loadMs covers the recogniser and, if built,
        // the extractor.
        val t = System.nanoTime()
        recognizer = OfflineRecognizer(
            config = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = LiveSession.RATE, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = path("encoder.int8.onnx"),
                        decoder = path("decoder.int8.onnx"),
                        joiner = path("joiner.int8.onnx"),
                    ),
                    tokens = path("tokens.txt"),
                    modelType = "nemo_transducer",
                    numThreads = threads,
                ),
                decodingMethod = "greedy_search",
            )
        )
        extractor = if (Models.speakersReady(base)) {
            SpeakerEmbeddingExtractor(
                config = SpeakerEmbeddingExtractorConfig(
                    model = path("nemo_en_titanet_small.onnx"), numThreads = threads)
            )
        } else null
        // Nanoseconds become whole milliseconds by truncation, e.g. 1_234_567_890 ns gives 1234
        // ms.
        loadMs = (System.nanoTime() - t) / 1_000_000
    }

    /**
     * Resolves a model file name under base through Models.file and passes its absolute path to
     * sherpa-onnx.
     */
    private fun path(name: String) = Models.file(base, name).absolutePath

    /** Fresh VAD using the local Silero model. */
    fun newVad(): Vad = Vad(
        config = VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = path("silero_vad.onnx"),
                threshold = 0.5f,
                minSilenceDuration = SILENCE_S,
                minSpeechDuration = 0.25f,
                windowSize = LiveSession.WINDOW,
                maxSpeechDuration = MAX_STRETCH_S,
            ),
            sampleRate = LiveSession.RATE,
            numThreads = 1,
        )
    )

    /** Offline-decode one utterance; returns text plus the time it took in milliseconds. */
    fun transcribe(samples: FloatArray): Pair<String, Long> {
        val t = System.nanoTime()
        // A fresh stream per utterance keeps decodes independent; it is released once the text has
        // been read.
        val stream = recognizer.createStream()
        stream.acceptWaveform(samples, LiveSession.RATE)
        recognizer.decode(stream)
        val text = recognizer.getResult(stream).text.trim()
        stream.release()
        // The elapsed time covers stream creation, decoding and reading the result, not how the
        // samples were captured.
        return text to (System.nanoTime() - t) / 1_000_000
    }

    /** A [SpeakerTracker] for live labelling, or null if the speaker models aren't present. */
    fun newTracker(threshold: Float = 0.5f): SpeakerTracker? =
        extractor?.let { SpeakerTracker(it, threshold) }

    val hasSpeakers: Boolean get() = extractor != null

    /**
     * Offline speaker diarization (pyannote segmentation + titanet embeddings + fast clustering).
     * Returns (startSec, endSec, speakerIndex) triples.
     */
    fun diarize(
        samples: FloatArray,
        numSpeakers: Int,
        cancelled: () -> Boolean = { false },
        progress: (Float) -> Unit,
    ): List<Triple<Float, Float, Int>> {
        // Built per call: diarization loads its own segmentation and embedding models instead of
        // reusing extractor, and numClusters is set from the caller's numSpeakers.
        val config = OfflineSpeakerDiarizationConfig(
            segmentation = OfflineSpeakerSegmentationModelConfig(
                pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(path("segmentation.onnx")),
                numThreads = threads,
            ),
            embedding = SpeakerEmbeddingExtractorConfig(
                model = path("nemo_en_titanet_small.onnx"), numThreads = threads),
            clustering = FastClusteringConfig(numClusters = numSpeakers, threshold = 0.6f),
            minDurationOn = 0.3f,
            minDurationOff = 0.5f,
        )
        val sd = OfflineSpeakerDiarization(config = config)
        // The callback reports progress and returns 1 to cancel, 0 to continue.
        val segments = sd.processWithCallback(samples,
            { done, total, _ ->
                if (total > 0) progress(done.toFloat() / total)
                // Progress is done/total, e.g. 3 of 12 gives 0.25, and is skipped when total is 0
                // to avoid dividing by zero; cancelled() is polled on every callback.
                if (cancelled()) 1 else 0
            }, 0L)
        // The diarizer is freed as soon as processing returns, so nothing from it outlives the
        // call.
        sd.release()
        return segments.map { Triple(it.start, it.end, it.speaker) }
    }

    fun release() {
        // Frees the native recogniser and extractor; trackers from newTracker share this
        // extractor, so none of them should be used afterwards.
        recognizer.release()
        extractor?.release()
    }

    /**
     * Durations in seconds: SILENCE_S and MAX_STRETCH_S feed the VAD's minimum silence and maximum
     * speech length.
     */
    companion object {
        const val SILENCE_S = 0.4f
        const val SHORT_S = 1.2f
        const val MAX_STRETCH_S = 8f
    }
}
