/*
 * Robolectric tests of AudioFile and of the speaker tracker. The first builds a WAVE file in
 * memory with an extra chunk before the data, then checks the length, level and final progress.
 * The second makes speech in two voices and checks that the tracker numbers them 1 and 2. It also
 * checks that an engine built without the voice models has no speaker support.
 */
package com.dorvavo.zumiscribe.local

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reading uploads, and telling voices apart. */
@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsStereoWaveAsMono16kHz() {
        // One second of 44.1 kHz stereo, left at half scale and right silent, after a chunk to skip.
        val data = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(44100) { data.putShort(16384).putShort(0) }
        // 12 bytes of RIFF header, 8 + 16 for fmt, 8 + 3 + 1 for the LIST chunk with its pad byte,
        // then 8 plus the data.
        val wav = ByteBuffer.allocate(12 + 8 + 16 + 8 + 3 + 1 + 8 + data.capacity()).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(0).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
            .put("LIST".toByteArray()).putInt(3).put(byteArrayOf(1, 2, 3, 0))
            .put("data".toByteArray()).putInt(data.capacity()).put(data.array())
        val file = File.createTempFile("stereo", ".wav").apply { writeBytes(wav.array()) }
        val seen = ArrayList<Double>()
        val samples = AudioFile.decode(context, Uri.fromFile(file)) { seen += it }
        // 44,100 samples at 44.1 kHz resample to exactly 16,000.
        assertEquals(16000, samples.size)
        // A left sample of 16384 and a right of 0 average to 16384 / 65536 = 0.25.
        assertEquals(0.25f, samples[8000], 1e-4f)
        // The last progress value seen must be exactly 1.0.
        assertEquals(1.0, seen.last(), 0.0)
    }

    @Test
    fun tracksVoicesAcrossStretches() {
        installModels(context.filesDir)
        val engine = Engine(context.filesDir, 1)
        val tracker = engine.newTracker()!!
        val low = arrayOf("-v", "en-us", "-p", "20")
        val high = arrayOf("-v", "en-us+f3", "-p", "80")
        assertEquals(1, tracker.speakerOf(speech(context, "The weather is lovely today in the city.", *low)))
        assertEquals(2, tracker.speakerOf(speech(context, "Shall we go for a walk in the park?", *high)))
        assertEquals(1, tracker.speakerOf(speech(context, "I would rather stay at home and read.", *low)))
        // Too short to fingerprint: the last speaker holds.
        assertEquals(1, tracker.speakerOf(FloatArray(16000)))
        // Only two voices were counted; the silent stretch added none.
        assertEquals(2, tracker.count)
        tracker.release()
        engine.release()
        // With the voice models deleted, a new engine reports no speaker support.
        Models.delete(context.filesDir, Models.voices)
        val plain = Engine(context.filesDir, 1)
        assertFalse(plain.hasSpeakers)
        plain.release()
    }
}
