/*
 * Plain JVM tests of the host and origin policy, of a file job run through a real Server and
 * Bridge, and of how LiveSession cuts streamed bytes into windows. The job test drives a fake
 * Backend over raw HTTP and polls until the job is done. The live test uses a fake Detector that
 * records window sizes and yields a single segment.
 */
package com.dorvavo.zumiscribe.local

import com.dorvavo.zumiscribe.local.bridge.Backend
import com.dorvavo.zumiscribe.local.bridge.Bridge
import com.dorvavo.zumiscribe.local.bridge.Detector
import com.dorvavo.zumiscribe.local.bridge.FileLine
import com.dorvavo.zumiscribe.local.bridge.FileResult
import com.dorvavo.zumiscribe.local.bridge.Jobs
import com.dorvavo.zumiscribe.local.bridge.LiveSession
import com.dorvavo.zumiscribe.local.bridge.Seg
import com.dorvavo.zumiscribe.local.net.Policy
import com.dorvavo.zumiscribe.local.net.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The rules the jobs rest on, without Android. */
class RulesTest {
    @Test
    fun hostAndOriginPolicy() {
        for (host in listOf("localhost", "127.0.0.1:8765", "[::1]:80", "LOCALHOST:1")) assertTrue(host, Policy.hostOk(host))
        // A missing or empty Host, other domains, a name that only starts with localhost and other
        // 127.x addresses are all refused.
        for (host in listOf(null, "", "zumiscribe.com", "localhost.example", "127.0.0.2")) assertFalse("$host", Policy.hostOk(host))
        // With the default list, a request without an Origin passes and the https www origin
        // passes, while http without www is refused.
        assertTrue(Policy.originAllowed(null, Policy.defaultOrigins))
        assertTrue(Policy.originAllowed("https://www.zumiscribe.com", Policy.defaultOrigins))
        assertFalse(Policy.originAllowed("http://zumiscribe.com", Policy.defaultOrigins))
    }

    @Test
    fun jobResultListsSpeakersInNumberOrder() {
        val backend = object : Backend {
            override fun isLoaded() = true
            override fun loadEngine() {}
            override fun modelsReady() = true
            override fun newLive(diarize: Boolean, emit: (String) -> Unit) = error("not live")
            override fun transcribeFile(file: File, diarize: Boolean, progress: (String, Double) -> Unit, cancelled: () -> Boolean) =
                FileResult(3.0, listOf("10", "2", "1").mapIndexed { i, s -> FileLine(s, "line $s", i.toDouble(), i + 1.0) })
        }
        val dir = Files.createTempDirectory("jobs").toFile()
        // Port 0 is passed and the real port is read back from server.port for every request.
        val server = Server(Bridge(backend, Jobs(dir, backend, Executors.newSingleThreadExecutor())), 0)
        try {
            // The one-byte body is the upload; the job id is the first quoted value after a ":" in
            // the reply.
            val id = http("POST /jobs HTTP/1.1\nHost: localhost\nContent-Length: 1", byteArrayOf(1), server.port)
                .second.substringAfter("\":\"").substringBefore('"')
            var job = ""
            // Polls at most 100 times, 50 ms apart (about five seconds), until the job's JSON
            // contains "done".
            for (i in 1..100) {
                job = http("GET /jobs/$id HTTP/1.1\nHost: localhost", port = server.port).second
                if (job.contains("\"done\"")) break
                Thread.sleep(50)
            }
            // The backend names its speakers as 10, 2, 1; the result orders them as numbers, 1, 2,
            // 10, where string order would give 1, 10, 2.
            assertTrue(job, job.endsWith(""","speakers":["1","2","10"]}}"""))
            // Once the job is done, its uploaded file is gone from the jobs directory.
            assertEquals(0, dir.list()!!.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun liveSessionFeedsWholeWindowsAndEndsWithDone() {
        val windows = ArrayList<Int>()
        val detector = object : Detector {
            var given = false
            override fun accept(window: FloatArray) { windows += window.size }
            override fun flush() {}
            // One segment at sample 48000, 16000 samples long, which is 3.00 to 4.00 s at 16 kHz,
            // and then null.
            override fun next() = if (given) null else Seg(48000, FloatArray(16000)).also { given = true }
            override fun release() {}
            override fun speaking() = false
        }
        val emitted = ArrayList<String>()
        val executor = Executors.newSingleThreadExecutor()
        val session = LiveSession(detector, { "hello" }, null, { synchronized(emitted) { emitted += it } }, executor)
        session.feed(ByteArray(1025)) // one window; the odd byte is dropped
        session.feed(ByteArray(200)) // 100 samples carry over
        session.feed(ByteArray(2000)) // with them, two windows, and 76 samples carry over
        session.finish()
        session.feed(ByteArray(1024)) // after finish, ignored
        // Waiting for the executor lets the queued transcription and the done event be emitted
        // before the checks run.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(listOf(512, 512, 512), windows)
        // The final line's times come from the segment (48000/16000 = 3.00, 64000/16000 = 4.00),
        // and done comes last.
        assertEquals(listOf(
            """{"type":"final","speaker":"1","text":"hello","start":3.00,"end":4.00}""",
            """{"type":"done"}"""), emitted)
    }
}
