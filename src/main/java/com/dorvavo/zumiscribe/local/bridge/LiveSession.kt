package com.dorvavo.zumiscribe.local.bridge

import com.dorvavo.zumiscribe.local.net.Json
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A streaming transcription session.
 *
 * Feed accumulates float32 samples and slices them into whole [WINDOW]-sample
 * groups for the detector. Each finished speech segment is transcribed and then
 * assigned a speaker; the result is emitted as a `final` message. While a stretch
 * of speech is still going, an `interim` read of it is sent periodically.
 * [finish] flushes the detector and ends the stream with a `done` message.
 */
class LiveSession(
    private val detector: Detector,
    private val recognize: (FloatArray) -> String,
    private val speakerOf: ((FloatArray) -> String)?,
    private val emit: (String) -> Unit,
    private val executor: ExecutorService,
) : LiveHandle {

    /** The last ten seconds of audio, read back for interim transcriptions. */
    private val ring = FloatArray(RATE * 10)
    /**
     * Count of samples pushed so far; modulo the ring size it is the next write slot.
     */
    private var total = 0L

    /** Samples that do not yet fill a whole window, rolled to the next feed. */
    private var carry = FloatArray(0)

    // Sample position where the current stretch of speech began, or -1 when silent.
    private var speakingSince = -1L

    /** Bumped whenever a final commits. An interim already in flight reads the
     *  old epoch and drops itself rather than putting stale text back on screen. */
    private val epoch = AtomicInteger()
    private val interimBusy = AtomicBoolean(false)
    private var lastInterimAt = 0L

    @Volatile private var lastSpeaker = "1"
    @Volatile private var closed = false
    @Volatile private var ended = false

    override fun feed(pcm16: ByteArray) {
        if (closed || ended) return
        // An odd trailing byte is dropped, not carried.
        val incoming = pcm16.size / 2
        var buf = FloatArray(carry.size + incoming)
        System.arraycopy(carry, 0, buf, 0, carry.size)
        for (i in 0 until incoming) {
            // Little-endian signed 16-bit.
            val v = (pcm16[2 * i].toInt() and 0xFF) or (pcm16[2 * i + 1].toInt() shl 8)
            buf[carry.size + i] = v.toShort() / 32768f
        }
        var off = 0
        // With 100 carried and 1000 incoming, two 512-sample windows go out and 76 samples carry
        // over.
        while (buf.size - off >= WINDOW) {
            push(buf.copyOfRange(off, off + WINDOW))
            off += WINDOW
        }
        carry = buf.copyOfRange(off, buf.size)
    }

    private fun push(window: FloatArray) {
        // The ring holds 160,000 samples and overwrites the oldest first.
        for (s in window) { ring[(total % ring.size).toInt()] = s; total++ }
        detector.accept(window)

        drainSegments()

        val nowSpeaking = detector.speaking()
        if (nowSpeaking && speakingSince < 0) speakingSince = total
        if (!nowSpeaking) speakingSince = -1L

        // Interim: show words as they come instead of after every pause.
        if (nowSpeaking && speakingSince >= 0 &&
            total - speakingSince >= INTERIM_AFTER &&
            total - lastInterimAt >= INTERIM_EVERY && scheduleInterim()) {
            lastInterimAt = total
        }
    }

    private fun drainSegments() {
        while (true) {
            val seg = detector.next() ?: break
            // A finished segment ends the turn, so the next interim measures from a fresh onset.
            speakingSince = -1L
            scheduleFinal(seg)
        }
    }

    /** Transcribes the current stretch of speech while it is still going.
     *  Returns whether one was actually dispatched. */
    private fun scheduleInterim(): Boolean {
        // At most one interim runs at a time; others are skipped, not queued.
        if (!interimBusy.compareAndSet(false, true)) return false
        // Speech length plus 0.3 s lead, capped at 8 s and at all audio seen. For 2 s of speech
        // that is 32,000 + 4,800 = 36,800 samples, which always fits in the 10 s ring.
        val n = minOf(total - speakingSince + LEAD, minOf(INTERIM_MAX.toLong(), total)).toInt()
        val audio = FloatArray(n) { ring[((total - n + it) % ring.size).toInt()] }
        val forEpoch = epoch.get()
        executor.execute {
            try {
                if (closed || epoch.get() != forEpoch) return@execute // a final overtook it
                val text = recognize(audio).trim()
                // The epoch is checked again because a final may commit during recognition.
                if (text.isNotEmpty() && !closed && epoch.get() == forEpoch) {
                    emit(interimJson(lastSpeaker, text))
                }
            } catch (_: Exception) {
                // Interim is best-effort; the final still happens.
            } finally {
                interimBusy.set(false)
            }
        }
        return true
    }

    private fun scheduleFinal(seg: Seg) {
        // This is bumped on the feeding thread before the final is queued, so interims dispatched
        // earlier see the change.
        epoch.incrementAndGet() // invalidates interims in flight
        executor.execute {
            if (closed) return@execute
            try {
                val text = recognize(seg.samples).trim()
                // Nothing recognized, nothing to emit.
                if (text.isEmpty()) return@execute
                // Falls back to the previous speaker if speaker detection fails.
                val speaker = try { speakerOf?.invoke(seg.samples) ?: "1" }
                              catch (_: Exception) { lastSpeaker }
                lastSpeaker = speaker
                // Samples to seconds: a startSample of 48,000 is 3.00 s.
                val start = seg.startSample.toDouble() / RATE
                val end = start + seg.samples.size.toDouble() / RATE
                emit(finalJson(speaker, text, start, end))
            } catch (e: Exception) {
                emit("""{"type":"error","error":${Json.str("Could not transcribe a stretch of speech: ${e.message}")}}""")
            }
        }
    }

    override fun finish() {
        if (closed || ended) return
        // After this, feed and a second finish do nothing.
        ended = true
        // Keep whatever was mid-sentence rather than throwing it away.
        detector.flush()
        drainSegments()
        // Queued after every final.
        executor.execute { if (!closed) emit("""{"type":"done"}""") }
    }

    override fun close() {
        // Queued tasks check closed and exit without emitting.
        closed = true
        detector.release()
    }

    private fun interimJson(speaker: String, text: String) =
        """{"type":"interim","speaker":${Json.str(speaker)},"text":${Json.str(text)}}"""

    private fun finalJson(speaker: String, text: String, start: Double, end: Double) =
        """{"type":"final","speaker":${Json.str(speaker)},"text":${Json.str(text)}""" +
            ""","start":${"%.2f".format(Locale.ROOT, start)}""" +
            ""","end":${"%.2f".format(Locale.ROOT, end)}}"""

    companion object {
        /** Sample rate of the incoming audio, in Hz. */
        const val RATE = 16000

        /** VAD window size in samples. */
        const val WINDOW = 512

        /** Start interim-transcribing once a turn has run this long (samples). */
        const val INTERIM_AFTER = 9600L

        /** Minimum gap between interim dispatches (samples). */
        const val INTERIM_EVERY = 19200L

        /** Cap on the audio an interim re-transcribes (samples). */
        const val INTERIM_MAX = 8 * RATE

        /** Audio from before the speech onset included in an interim (samples). */
        const val LEAD = 4800L
    }
}
