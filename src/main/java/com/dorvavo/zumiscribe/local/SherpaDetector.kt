package com.dorvavo.zumiscribe.local

import com.k2fsa.sherpa.onnx.Vad
import com.dorvavo.zumiscribe.local.bridge.Detector
import com.dorvavo.zumiscribe.local.bridge.Seg

/**
 * Sherpa's [Vad] behind the [Detector] contract: takes windows of audio and
 * hands back finished stretches of speech.
 */
class SherpaDetector(private val vad: Vad) : Detector {
	private var fed = 0L

	override fun accept(window: FloatArray) {
		vad.acceptWaveform(window)
		fed += window.size
	}

	override fun speaking() = vad.isSpeechDetected()

	/**
	 * This returns null when no finished stretch is waiting, and each call pops what it returns,
	 * so callers loop until null.
	 */
	override fun next(): Seg? {
		if (vad.empty()) return null
		val seg = vad.front()
		vad.pop()
		return Seg(seg.start.toLong(), seg.samples)
	}

	override fun flush() = vad.flush()

	override fun release() = vad.release()
}
