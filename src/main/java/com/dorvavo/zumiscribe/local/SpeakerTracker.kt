package com.dorvavo.zumiscribe.local

import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingManager
import com.dorvavo.zumiscribe.local.bridge.LiveSession

/**
 * Decides who is speaking a stretch of speech by turning it into a voice
 * embedding and looking for the nearest known voice; a voice with no match
 * becomes a new "Speaker N".
 */
class SpeakerTracker(
	private val extractor: SpeakerEmbeddingExtractor,
	var threshold: Float = 0.5f,
) {
	private val manager = SpeakerEmbeddingManager(extractor.dim())

	/** Speaker name to that voice's most recent embeddings. */
	private val voices = LinkedHashMap<String, MutableList<FloatArray>>()

	/** Number of voices heard so far. */
	val count: Int get() = voices.size

	fun speakerOf(samples: FloatArray): Int {
		// Too short to fingerprint (under 1.2 s at 16 kHz): hold the last
		// speaker.
		if (samples.size < 19200) return last

		val stream = extractor.createStream()
		stream.acceptWaveform(samples, LiveSession.RATE)
		stream.inputFinished()
		if (!extractor.isReady(stream)) {
			// The stream is released on this path too before returning.
			stream.release()
			return last
		}
		val embedding = extractor.compute(stream)
		stream.release()

		// An empty name means no known voice matched within the threshold.
		var name = manager.search(embedding, threshold)
		if (name.isEmpty()) {
			// New voices are numbered after those so far, so with two known this is "Speaker 3".
			name = "Speaker ${voices.size + 1}"
			voices[name] = mutableListOf(embedding)
			manager.add(name, embedding)
		} else {
			// getOrPut covers a name the manager returns that voices does not hold yet.
			val known = voices.getOrPut(name) { mutableListOf() }
			known += embedding
			// Keep the last ten embeddings and re-register the voice with them.
			if (known.size > 10) known.removeAt(0)
			manager.remove(name)
			manager.add(name, known.toTypedArray())
		}
		// Names are "Speaker N"; return N, or the last speaker if it doesn't parse.
		last = name.removePrefix("Speaker ").toIntOrNull() ?: last
		return last
	}

	/**
	 * This starts at 1, so a short or unready first clip is put on speaker 1.
	 */
	private var last = 1

	fun release() = manager.release()

	companion object {
		/** Shortest stretch, in seconds, that gets a fingerprint. */
		const val SHORT_S = 1.2f
	}
}
