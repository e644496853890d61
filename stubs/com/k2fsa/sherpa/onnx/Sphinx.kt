// Shared bits for the sherpa-onnx stand-ins: model-file checks, PCM conversion and quieting
// CMU Sphinx4, which the recognizer and diarizer hand their work on to.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/** Fails, as sherpa-onnx does, when a model file named in a config is missing. */
internal fun requireFiles(vararg paths: String) {
    for (p in paths) require(File(p).isFile) { "Model file not found: '$p'" }
}

/** Samples in [-1, 1] as 16-bit little-endian PCM, the format Sphinx4 streams read. */
internal fun pcm16(samples: FloatArray): ByteArray {
    val out = ByteArray(samples.size * 2)
    for ((i, s) in samples.withIndex()) {
        val v = (s.coerceIn(-1f, 1f) * 32767).toInt()
        out[2 * i] = v.toByte()
        out[2 * i + 1] = (v shr 8).toByte()
    }
    return out
}

/**
 * Keeps Sphinx4 at WARNING. Sphinx4 resets the root logger to INFO when it builds a recognizer
 * unless a logging config property is set, so one is set (after the LogManager has started).
 */
internal fun quietSphinx() {
    val root = Logger.getLogger("")
    if (System.getProperty("java.util.logging.config.class") == null &&
        System.getProperty("java.util.logging.config.file") == null
    ) System.setProperty("java.util.logging.config.file", "")
    root.level = Level.WARNING
}
