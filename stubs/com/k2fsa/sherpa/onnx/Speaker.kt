// Stand-in for sherpa-onnx's speaker embedding extractor and manager: checks the model file its
// config names, then fingerprints a voice by a smoothed histogram of its pitch.
package com.k2fsa.sherpa.onnx

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

data class SpeakerEmbeddingExtractorConfig(var model: String = "", var numThreads: Int = 1)

/** Audio for one embedding, 16 kHz mono floats in [-1, 1]. */
class SpeakerEmbeddingStream {
    internal var samples = FloatArray(0)
    internal var finished = false
    internal val pitches by lazy { pitches(samples) }

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        // Other rates are rejected here, where sherpa-onnx resamples them.
        require(sampleRate == 16000) { "Only 16000 Hz is supported, got $sampleRate" }
        this.samples += samples
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {}
}

/**
 * Voice fingerprints: a histogram of voiced frames' pitch on a log scale from 60 to 400 Hz,
 * smoothed with a small Gaussian and scaled to unit length.
 */
class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
    init {
        requireFiles(config.model)
    }

    /**
     * Always 32, whatever model the config names; sherpa-onnx reports the size of the model's own
     * embedding.
     */
    fun dim() = BINS

    fun createStream() = SpeakerEmbeddingStream()

    /** Ready once input is finished and some of it is voiced. */
    fun isReady(stream: SpeakerEmbeddingStream) = stream.finished && stream.pitches.isNotEmpty()

    /**
     * A pitch histogram stands in for the neural embedding sherpa-onnx computes from the model.
     */
    fun compute(stream: SpeakerEmbeddingStream): FloatArray {
        val hist = FloatArray(BINS)
        for (f in stream.pitches) {
            val at = (ln(f / LO) / ln(HI / LO) * (BINS - 1)).toFloat()
            for (b in 0 until BINS) hist[b] += exp(-(b - at) * (b - at) / (2 * SIGMA * SIGMA))
        }
        return unit(hist)
    }

    fun release() {}
}

/** Known voices by name; a search finds the closest by cosine similarity. */
class SpeakerEmbeddingManager(val dim: Int) {
    private val voices = LinkedHashMap<String, FloatArray>()

    /** The best match at or above [threshold], or "" when none is. */
    fun search(embedding: FloatArray, threshold: Float): String {
        val e = unit(embedding)
        val best = voices.maxByOrNull { dot(it.value, e) } ?: return ""
        return if (dot(best.value, e) >= threshold) best.key else ""
    }

    fun add(name: String, embedding: FloatArray) {
        require(embedding.size == dim) { "Expected $dim values, got ${embedding.size}" }
        voices[name] = unit(embedding)
    }

    /** Registers several embeddings of one voice as their mean. */
    fun add(name: String, embeddings: Array<FloatArray>) {
        val units = embeddings.map(::unit)
        add(name, FloatArray(dim) { i -> units.map { it[i] }.average().toFloat() })
    }

    fun remove(name: String) {
        voices.remove(name)
    }

    fun release() {}
}

private const val BINS = 32
private const val LO = 60.0
private const val HI = 400.0
private const val SIGMA = 1.5f

private fun dot(a: FloatArray, b: FloatArray) = a.indices.sumOf { (a[it] * b[it]).toDouble() }

private fun unit(v: FloatArray): FloatArray {
    val n = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
    return if (n == 0f) v.copyOf() else FloatArray(v.size) { v[it] / n }
}

/** Pitch in Hz of each voiced 40 ms frame (10 ms hop), by normalised autocorrelation. */
private fun pitches(x: FloatArray): List<Double> {
    val frame = 640
    val lags = (16000 / HI).toInt()..(16000 / LO).toInt()
    val out = ArrayList<Double>()
    for (at in 0..x.size - frame - lags.last step 160) {
        val e0 = (at until at + frame).sumOf { (x[it] * x[it]).toDouble() }
        if (e0 / frame < 1e-4) continue // quieter than -40 dBFS
        var best = 0.0
        var lag = 0
        for (l in lags) {
            var xy = 0.0
            var yy = 0.0
            for (i in at until at + frame) {
                xy += x[i] * x[i + l]
                yy += x[i + l] * x[i + l]
            }
            val r = xy / sqrt(e0 * yy + 1e-12)
            if (r > best) { best = r; lag = l }
        }
        if (best > 0.6) out += 16000.0 / lag
    }
    return out
}
