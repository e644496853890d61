/*
 * Turns an uploaded recording into one FloatArray of 16 kHz mono samples, each in about -1 to 1.
 * decode first hands a fresh resolver stream to wav. When wav returns null it opens the Uri again
 * through media, which uses the platform extractor and decoder. Both paths fill a Floats buffer
 * that mixes each 16-bit frame to mono, then pass the array and its source rate to resample.
 * Progress rises toward 1 while reading, and decode always reports 1.0 at the end.
 */
package com.dorvavo.zumiscribe.local

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.dorvavo.zumiscribe.local.bridge.LiveSession
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an uploaded recording as 16 kHz mono float samples. A RIFF/WAVE file of 16-bit PCM is
 * read directly; anything else goes through Android's decoders.
 */
object AudioFile {
    /** [progress] goes from 0 to 1 as the file is read. */
    fun decode(context: Context, uri: Uri, progress: (Double) -> Unit): FloatArray {
        // use closes the first stream before media opens the Uri again, so the fallback reads the
        // file from its first byte.
        val samples = context.contentResolver.openInputStream(uri)!!.use { wav(it, progress) }
            ?: media(context, uri, progress)
        // Sent even when media reported nothing because the file declares no duration, so callers
        // always see a final 1.0.
        progress(1.0)
        return samples
    }

    /** 16-bit PCM WAVE, or null when the file is something else. */
    private fun wav(stream: InputStream, progress: (Double) -> Unit): FloatArray? {
        val input = DataInputStream(stream.buffered())
        val head = ByteArray(12)
        // The 12-byte RIFF header is "RIFF", a 4-byte size that is never used, then "WAVE". A
        // short read or other tags mean another format, and the caller falls back to media.
        if (input.read(head) != 12 || String(head, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var channels = 0
        var rate = 0
        while (true) {
            // Each chunk header is a 4-character ASCII id and a little-endian 32-bit size.
            val id = ByteArray(4).also { input.readFully(it) }.toString(Charsets.US_ASCII)
            // DataInputStream reads big-endian, so reverseBytes flips the order, and the mask
            // keeps sizes above 2^31 positive; the bytes 10 00 00 00 read as 0x10000000 and become
            // 16.
            val size = Integer.reverseBytes(input.readInt()).toLong() and 0xFFFFFFFFL
            if (id == "fmt ") {
                // Fixed offsets of the fmt layout: format tag at 0, channel count at 2, sample
                // rate at 4, bits per sample at 14.
                val fmt = ByteBuffer.wrap(ByteArray(size.toInt()).also { input.readFully(it) })
                    .order(ByteOrder.LITTLE_ENDIAN)
                val format = fmt.getShort(0).toInt()
                channels = fmt.getShort(2).toInt()
                rate = fmt.getInt(4)
                // Plain PCM (1) or WAVE_FORMAT_EXTENSIBLE (0xFFFE), 16 bits a sample.
                if ((format != 1 && format != 0xFFFE) || fmt.getShort(14).toInt() != 16) return null
            } else if (id == "data") {
                // A data chunk that comes before any fmt chunk leaves channels at 0, so the file
                // goes to media instead.
                if (channels == 0) return null
                val out = Floats()
                // Holds 4096 frames, which is 2 * 2 * 4096 = 16384 bytes for stereo. Each read is
                // capped at what is left of the chunk, so bytes after the data chunk are never
                // mixed in.
                val block = ByteArray(channels * 2 * 4096)
                var read = 0L
                while (read < size) {
                    val n = input.readNBytes(block, 0, minOf(block.size.toLong(), size - read).toInt())
                    // With a length above zero, readNBytes returns 0 only at end of stream, so a
                    // cut-off data chunk keeps what was read instead of looping.
                    if (n == 0) break
                    read += n
                    // mix takes only whole frames of channels * 2 bytes from the wrapped block.
                    out.mix(ByteBuffer.wrap(block, 0, n).order(ByteOrder.LITTLE_ENDIAN), channels)
                    progress(read.toDouble() / size)
                }
                // Returns as soon as the data chunk is read; chunks after it are never looked at.
                return resample(out.toArray(), rate)
            } else {
                // Chunks are padded to an even size.
                input.skipNBytes(size + (size and 1))
            }
        }
    }

    /** Decodes any other format with MediaExtractor and MediaCodec. */
    private fun media(context: Context, uri: Uri, progress: (Double) -> Unit): FloatArray {
        val extractor = MediaExtractor()
        extractor.setDataSource(context, uri, null)
        // Picks the first track whose MIME type starts with audio/. A file with no such track ends
        // in EOFException with this message.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw EOFException("The file holds no audio.")
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        // KEY_DURATION is in microseconds, the same unit as presentationTimeUs, so their ratio is
        // the fraction decoded. With no duration the loop reports no progress, and only decode's
        // final 1.0 is sent.
        val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
        // These are the container's values. INFO_OUTPUT_FORMAT_CHANGED may replace them, and the
        // last values seen are what mix and resample use.
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        val out = Floats()
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            // Input and output share one loop. Each pass feeds at most one compressed sample and
            // drains at most one output buffer, and each waits up to 10_000 µs.
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            // readSampleData returns a negative size past the last sample. An
                            // empty buffer flagged END_OF_STREAM tells the codec to flush, and
                            // inputDone stops any further feeding.
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    val buf = codec.getOutputBuffer(o)!!
                    // The decoded bytes may start at an offset, so position and limit narrow the
                    // buffer to offset..offset+size before slicing. The slice's order is set again
                    // because a new slice is big-endian.
                    buf.position(info.offset).limit(info.offset + info.size)
                    out.mix(buf.slice().order(ByteOrder.LITTLE_ENDIAN), channels)
                    // The buffer goes back to the codec only after mix has copied its samples out.
                    codec.releaseOutputBuffer(o, false)
                    // At 2,500,000 µs of a 10,000,000 µs file, progress is 0.25. coerceIn holds
                    // any timestamp past the declared duration at 1.
                    if (duration > 0) progress((info.presentationTimeUs.toDouble() / duration).coerceIn(0.0, 1.0))
                    // The loop ends only on the output buffer flagged END_OF_STREAM, after every
                    // decoded buffer has been mixed.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            // Runs whether decoding finished or threw, releasing the codec before the extractor.
            codec.release()
            extractor.release()
        }
        return resample(out.toArray(), rate)
    }

    /** Linear interpolation from [rate] to 16 kHz. */
    private fun resample(x: FloatArray, rate: Int): FloatArray {
        // Audio already at LiveSession.RATE, or an empty array, is returned unchanged.
        if (rate == LiveSession.RATE || x.isEmpty()) return x
        // The length scales by 16000/rate, so 44,100 samples at 44.1 kHz give 16,000. The Long
        // product keeps long recordings from overflowing Int before the division.
        val n = (x.size.toLong() * LiveSession.RATE / rate).toInt()
        return FloatArray(n) { i ->
            val at = i.toDouble() * rate / LiveSession.RATE
            val j = at.toInt()
            // The last source sample has no successor, so it is repeated instead of reading past
            // the end.
            val next = if (j + 1 < x.size) x[j + 1] else x[j]
            x[j] + (next - x[j]) * (at - j).toFloat()
        }
    }

    /** A growing buffer of mono samples. */
    private class Floats {
        /**
         * Starts with room for 65,536 samples and doubles when full, so appends take amortised
         * constant time.
         */
        private var samples = FloatArray(1 shl 16)
        private var size = 0

        /** Appends 16-bit frames of [channels] samples, mixed to mono. */
        fun mix(pcm: ByteBuffer, channels: Int) {
            // Only whole frames of channels * 2 bytes are taken; a shorter tail stays unread in
            // pcm.
            while (pcm.remaining() >= channels * 2) {
                var sum = 0
                // pcm.short reads in the buffer's byte order, which every caller sets to
                // little-endian.
                repeat(channels) { sum += pcm.short }
                if (size == samples.size) samples = samples.copyOf(size * 2)
                // Dividing the channel sum by channels * 32768 averages and scales at once: a left
                // sample of 16384 and a right of 0 give 16384 / 65536 = 0.25.
                samples[size++] = sum / (channels * 32768f)
            }
        }

        /**
         * Trims the spare capacity.
         */
        fun toArray() = samples.copyOf(size)
    }
}
