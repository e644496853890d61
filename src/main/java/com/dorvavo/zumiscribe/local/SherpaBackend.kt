package com.dorvavo.zumiscribe.local

import android.content.Context
import android.net.Uri
import com.k2fsa.sherpa.onnx.Vad
import com.dorvavo.zumiscribe.local.bridge.Backend
import com.dorvavo.zumiscribe.local.bridge.FileLine
import com.dorvavo.zumiscribe.local.bridge.FileResult
import com.dorvavo.zumiscribe.local.bridge.LiveHandle
import com.dorvavo.zumiscribe.local.bridge.LiveSession
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The engine, built from three pieces: [Vad] to find speech, [Engine] to turn
 * speech into words, and [SpeakerTracker] to decide who spoke. All engine work
 * runs on one single-threaded executor.
 */
class SherpaBackend(
	private val context: Context,
	var threads: Int = 4,
) : Backend {
	private val base = context.filesDir
	val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "zs-engine") }

	@Volatile
	private var engine: Engine? = null

	override fun modelsReady() = Models.ready(base)

	override fun isLoaded() = engine != null

	@Synchronized
	override fun loadEngine() {
		if (engine == null) {
			engine = Engine(base, threads)
		}
	}

	/** Releases the engine on the executor, after any work already queued. */
	@Synchronized
	fun unload() {
		executor.execute {
			// This runs later on the executor thread, so it takes the lock itself rather than
			// relying on the caller's lock.
			synchronized(this) {
				engine?.release()
				engine = null
			}
		}
	}

	/**
	 * The volatile field is read first without the lock; the second check under the lock stops two
	 * callers from each building an Engine.
	 */
	private fun engine(): Engine = engine ?: synchronized(this) {
		engine ?: Engine(base, threads).also { engine = it }
	}

	override fun newLive(diarize: Boolean, emit: (String) -> Unit): LiveHandle {
		val eng = engine()
		// One tracker per session, so a voice never carries from one
		// recording to the next.
		val tracker = if (diarize) eng.newTracker() else null
		val session = LiveSession(
			detector = SherpaDetector(eng.newVad()),
			recognize = { samples -> eng.transcribe(samples).first },
			speakerOf = tracker?.let { t -> { samples -> t.speakerOf(samples).toString() } },
			emit = emit,
			executor = executor,
		)
		return object : LiveHandle {
			override fun feed(pcm16: ByteArray) = session.feed(pcm16)

			override fun finish() = session.finish()

			override fun close() {
				session.close()
				// The release is queued behind any session work still pending, so the tracker is
				// not freed while in use.
				executor.execute { tracker?.release() }
			}
		}
	}

	override fun transcribeFile(
		file: File,
		diarize: Boolean,
		progress: (String, Double) -> Unit,
		cancelled: () -> Boolean,
	): FileResult = executor.submit(Callable {
		// This runs on the single engine thread, so it waits behind live work, and get() blocks
		// the caller until it finishes.
		run(file, diarize, progress, cancelled)
	}).get()

	private fun run(
		file: File,
		diarize: Boolean,
		progress: (String, Double) -> Unit,
		cancelled: () -> Boolean,
	): FileResult {
		val eng = engine()
		progress("Reading the file", 0.0)
		val samples = AudioFile.decode(
			context, Uri.fromFile(file),
		) { f -> progress("Reading the file", f * 0.1) }
		// The audio is 16 kHz, so 480000 samples give 30.0 s.
		val seconds = samples.size.toDouble() / LiveSession.RATE
		if (cancelled()) return FileResult(seconds, emptyList())

		// Speech stretches to transcribe: either the diarizer's speaker turns,
		// or plain VAD pieces all signed 0, so the shape below is the same
		// either way.
		val stretches = ArrayList<Triple<Int, Int, Int>>() // start, end (samples), signer
		val diarized = diarize && eng.hasSpeakers
		if (diarized) {
			progress("Finding who speaks when", 0.1)
			for ((from, to, speaker) in eng.diarize(samples, -1) { f ->
				progress("Finding who speaks when", 0.1 + f * 0.3)
			}) {
				// Seconds become sample indexes, clamped into the buffer; 1.25 s gives 20000, and
				// b is never before a.
				val a = (from * LiveSession.RATE).toInt().coerceIn(0, samples.size)
				val b = (to * LiveSession.RATE).toInt().coerceIn(a, samples.size)
				// Skip turns shorter than a quarter second.
				if (b - a >= 4000) stretches += Triple(a, b, speaker)
			}
		} else {
			for ((off, seg) in stretches(eng, samples)) {
				stretches += Triple(off, off + seg.size, 0)
			}
		}
		if (stretches.isEmpty()) return FileResult(seconds, emptyList())

		// Split anything longer than MAX_PIECE_S into VAD pieces, keeping
		// each piece's place and speaker so the output reads as turns.
		val pieces = ArrayList<Triple<Int, FloatArray, Int>>()
		// This is 480000 samples at 16 kHz.
		val cap = LiveSession.RATE * MAX_PIECE_S
		for ((start, end, speaker) in stretches) {
			val part = samples.copyOfRange(start, end)
			if (part.size <= cap) pieces += Triple(start, part, speaker)
			else for ((off, seg) in stretches(eng, part)) pieces += Triple(start + off, seg, speaker)
		}

		// Label speakers "1", "2", … in order of first appearance; merge
		// back-to-back pieces of one voice into a single line.
		val names = LinkedHashMap<Int, String>()
		val lines = ArrayList<FileLine>()
		for ((i, piece) in pieces.withIndex()) {
			val (start, seg, speaker) = piece
			// Cancelling keeps the lines made so far.
			if (cancelled()) break
			progress(
				"Transcribing ${i + 1} of ${pieces.size}",
				(if (diarized) 0.4 else 0.1) + (i.toDouble() / pieces.size) * (if (diarized) 0.6 else 0.9),
			)
			val text = eng.transcribe(seg).first
			if (text.isEmpty()) continue
			// Only speakers with text get a label, so a signer whose pieces all come back empty
			// takes no number.
			val label = names.getOrPut(speaker) { (names.size + 1).toString() }
			val at = start.toDouble() / LiveSession.RATE
			val line = FileLine(label, text, at, at + seg.size.toDouble() / LiveSession.RATE)
			val prev = lines.lastOrNull()
			// Lines merge only for the same speaker, under 1.5 s apart, while the earlier text is
			// shorter than 600 characters.
			if (prev != null && prev.speaker == label && line.start - prev.end < 1.5 &&
				prev.text.length < 600
			) {
				lines[lines.size - 1] = FileLine(
					label, "${prev.text} $text", prev.start, line.end,
				)
			} else lines += line
		}
		return FileResult(seconds, lines)
	}

	/** VAD over a buffer, offline: (start sample, samples) per stretch of speech. */
	private fun stretches(eng: Engine, samples: FloatArray): List<Pair<Int, FloatArray>> {
		// Each call uses a fresh VAD, released at the end, so no state carries from one buffer to
		// the next.
		val vad = eng.newVad()
		val out = ArrayList<Pair<Int, FloatArray>>()
		fun drain() {
			while (!vad.empty()) {
				val seg = vad.front()
				vad.pop()
				out += seg.start to seg.samples
			}
		}
		var at = 0
		while (at < samples.size) {
			val end = minOf(at + LiveSession.WINDOW, samples.size)
			var window = samples.copyOfRange(at, end)
			// The detector takes windows of 512 samples; pad the last one.
			if (window.size != LiveSession.WINDOW) {
				window = window.copyOf(LiveSession.WINDOW)
			}
			vad.acceptWaveform(window)
			drain()
			at = end
		}
		// Flushing makes speech still open at the end of the buffer come out as a stretch.
		vad.flush()
		drain()
		vad.release()
		return out
	}

	companion object {
		/** Longest piece, in seconds, handed to the recognizer in one go. */
		const val MAX_PIECE_S = 30
	}
}
