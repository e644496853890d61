// Stand-in for sherpa-onnx's Silero Vad: checks the model file its config names, then finds
// speech by frame energy, honouring the Silero config's threshold, durations and window size.
package com.k2fsa.sherpa.onnx

import kotlin.math.log10
import kotlin.math.sqrt

data class SileroVadModelConfig(
    var model: String = "",
    var threshold: Float = 0.5f,
    var minSilenceDuration: Float = 0.25f,
    var minSpeechDuration: Float = 0.25f,
    var windowSize: Int = 512,
    var maxSpeechDuration: Float = 5f,
)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var sampleRate: Int = 16000,
    var numThreads: Int = 1,
)

/** A stretch of speech; [start] is its first sample's index since the [Vad] was made. */
class SpeechSegment(val start: Int, val samples: FloatArray)

/** Voice activity detector: each window's RMS, -60 dBFS to -20 dBFS, is its speech probability. */
class Vad(config: VadModelConfig) {
    private val c = config.sileroVadModelConfig
    private val win = c.windowSize
    private val rate = config.sampleRate
    private val closeAfter = (c.minSilenceDuration * rate / win).toInt().coerceAtLeast(1)
    private val minSpeech = (c.minSpeechDuration * rate).toInt()
    private val maxWindows = (c.maxSpeechDuration * rate / win).toInt().coerceAtLeast(1)
    private val tail = rate / 10 / win // silent windows kept at a segment's end, about 0.1 s

    private var rest = FloatArray(0)           // samples short of a whole window
    private var pos = 0                        // samples taken in whole windows so far
    private var start = -1                     // open segment's first sample, -1 when none
    private val open = ArrayList<FloatArray>() // the open segment's windows
    private var silent = 0                     // silent windows ending the open segment
    private val done = ArrayDeque<SpeechSegment>()

    init {
        // Only the model file's existence is checked here; numThreads is ignored, whereas
        // sherpa-onnx hands it to ONNX Runtime.
        requireFiles(c.model)
    }

    /** Takes samples of any length; whole windows are judged now, the rest is kept. */
    fun acceptWaveform(samples: FloatArray) {
        val all = rest + samples
        var at = 0
        while (all.size - at >= win) {
            window(all.copyOfRange(at, at + win))
            at += win
        }
        rest = all.copyOfRange(at, all.size)
    }

    private fun window(w: FloatArray) {
        val rms = sqrt(w.fold(0.0) { s, x -> s + x * x } / w.size)
        // The real Vad scores windows with the Silero network; this stub maps RMS level to a score
        // instead, so an RMS of 0.01 (-40 dBFS) scores 0.5.
        val speech = (20 * log10(rms + 1e-10) + 60) / 40 >= c.threshold
        if (start < 0) {
            if (speech) { start = pos; open += w; silent = 0 }
        } else {
            open += w
            silent = if (speech) 0 else silent + 1
            if (silent >= closeAfter || open.size >= maxWindows) close()
        }
        pos += win
    }

    /** Ends the open segment, keeping it if its speech lasts at least minSpeechDuration. */
    private fun close() {
        val n = open.size - maxOf(0, silent - tail)
        if ((open.size - silent) * win >= minSpeech) {
            val out = FloatArray(n * win)
            for (i in 0 until n) open[i].copyInto(out, i * win)
            done += SpeechSegment(start, out)
        }
        open.clear()
        start = -1
        silent = 0
    }

    /** True while speech is in progress. */
    fun isSpeechDetected() = start >= 0

    fun empty() = done.isEmpty()

    fun front(): SpeechSegment = done.first()

    fun pop() {
        done.removeFirstOrNull()
    }

    /** Closes speech still open, so it comes out as a segment. */
    fun flush() {
        if (start >= 0) close()
    }

    /**
     * Does nothing here, whereas the sherpa-onnx Vad frees its native detector.
     */
    fun release() {}
}
