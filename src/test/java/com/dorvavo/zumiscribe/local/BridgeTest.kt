package com.dorvavo.zumiscribe.local

import com.dorvavo.zumiscribe.local.bridge.Backend
import com.dorvavo.zumiscribe.local.bridge.Bridge
import com.dorvavo.zumiscribe.local.bridge.Jobs
import com.dorvavo.zumiscribe.local.bridge.LiveHandle
import com.dorvavo.zumiscribe.local.net.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The bridge's routes, served by BridgeService on 127.0.0.1 as the app serves them. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<BridgeService>
    /**
     * The headers a ZumiScribe page sends: a loopback Host and an allowed Origin, appended to each
     * request line.
     */
    private val page = "Host: 127.0.0.1:8765\nOrigin: https://zumiscribe.com"

    @Before
    fun start() {
        installModels(context.filesDir)
        // create alone runs onCreate, which already starts the server.
        service = Robolectric.buildService(BridgeService::class.java).create()
    }

    @After
    fun stop() {
        // Destroying the service stops the server, freeing port 8765 for the next test.
        service.destroy()
    }

    @Test
    fun answersHealthAndCorsAndGatesHostAndOrigin() {
        val (status, body) = http("GET /healthz HTTP/1.1\n$page")
        assertEquals(200, status)
        assertTrue(body, body.startsWith("{\"ok\":true,\"service\":\"zumiscribe-phone\""))
        assertTrue(body, body.contains("\"modelsReady\":true,\"translate\":true,\"loaded\":false,\"busy\":false"))
        // A CORS preflight gets 204 with no body, and the bridge records the Origin it came from.
        assertEquals(204, http("OPTIONS /jobs HTTP/1.1\n$page").first)
        assertEquals("https://zumiscribe.com", BridgeService.bridge!!.lastOrigin)
        // A foreign Origin, a non-loopback Host and a missing Host each get 403.
        assertEquals(403, http("GET /health HTTP/1.1\nHost: 127.0.0.1:8765\nOrigin: https://elsewhere.example").first)
        assertEquals(403, http("GET /health HTTP/1.1\nHost: rebound.example:8765").first)
        assertEquals(403, http("GET /health HTTP/1.1").first)
        // An unknown path with good headers gets 404.
        assertEquals(404, http("GET /nothing HTTP/1.1\n$page").first)
    }

    /**
     * Polls a job every 200 ms until its status is no longer "working", and fails after two
     * minutes.
     */
    private fun poll(id: String): String {
        val until = System.currentTimeMillis() + 120_000
        while (true) {
            val (status, body) = http("GET /jobs/$id HTTP/1.1\n$page")
            assertEquals(200, status)
            if (!body.contains("\"status\":\"working\"")) return body
            check(System.currentTimeMillis() < until) { "The job never ended: $body" }
            Thread.sleep(200)
        }
    }

    @Test
    fun transcribesAnUploadedFile() {
        val wav = speechWav("Hello world. This is a test.").readBytes()
        // %20 in the name decodes to a space; with diarize=0 every line carries speaker 1.
        val (status, created) = http("POST /jobs?name=a%20b.wav&diarize=0 HTTP/1.1\n$page\nContent-Length: ${wav.size}", wav)
        assertEquals(200, status)
        // The answer to a new upload is only its id, 16 lowercase hex digits.
        val id = Regex("""\{"id":"([0-9a-f]{16})"\}""").matchEntire(created)!!.groupValues[1]
        val job = poll(id)
        assertTrue(job, Regex(""""status":"done".*"result":\{"duration":[0-9.]+,"lines":\[\{"speaker":"1","text":"[a-z ']+","start":[0-9.]+,"end":[0-9.]+\}\],"speakers":\["1"\]\}\}""").containsMatchIn(job))
        // A finished job has no partial result to fetch.
        assertEquals(404, http("GET /jobs/$id/partial HTTP/1.1\n$page").first)
        // The first delete answers ok:true and removes the job; after that the job is 404, and a
        // second delete answers ok:false.
        assertEquals("{\"ok\":true}", http("DELETE /jobs/$id HTTP/1.1\n$page").second)
        assertEquals(404, http("GET /jobs/$id HTTP/1.1\n$page").first)
        assertEquals("{\"ok\":false}", http("DELETE /jobs/$id HTTP/1.1\n$page").second)
    }

    @Test
    fun labelsTheSpeakersOfAnUploadedFile() {
        val both = File.createTempFile("two", ".wav").apply { deleteOnExit() }
        val low = speechWav("The weather is lovely today, and the sun is shining over the hills.", "-v", "en-us", "-p", "20")
        val high = speechWav("Shall we walk to the park and sit under the old trees for a while?", "-v", "en-us+f3", "-p", "80")
        // The two voices are joined end to end into one file.
        check(ProcessBuilder("sox", low.path, high.path, both.path).inheritIO().start().waitFor() == 0)
        val wav = both.readBytes()
        val id = http("POST /jobs?name=two.wav HTTP/1.1\n$page\nContent-Length: ${wav.size}", wav).second
            .substringAfter("\":\"").substringBefore('"')
        val job = poll(id)
        // The lines switch from speaker 1 to speaker 2, and both are listed.
        assertTrue(job, Regex(""""lines":\[\{"speaker":"1".*\{"speaker":"2".*"speakers":\["1","2"\]""").containsMatchIn(job))
    }

    @Test
    fun refusesBadUploads() {
        // No Content-Length gets 411, and two billion declared bytes get 413.
        assertEquals(411, http("POST /jobs HTTP/1.1\n$page").first)
        assertEquals(413, http("POST /jobs HTTP/1.1\n$page\nContent-Length: 2000000000").first)
        // 10 bytes sent for 100 declared: the body ends early, and the upload is refused with 400.
        val (status, body) = http("POST /jobs HTTP/1.1\n$page\nContent-Length: 100", ByteArray(10))
        assertEquals(400, status)
        assertTrue(body, body.startsWith("{\"error\":\"The upload did not finish"))
        // With the speech models gone, uploads are refused with 503.
        Models.delete(context.filesDir, Models.speech)
        assertEquals(503, http("POST /jobs HTTP/1.1\n$page\nContent-Length: 4", ByteArray(4)).first)
    }

    @Test
    fun transcribesLiveSpeechOverAWebSocket() {
        val heard = LinkedBlockingQueue<String>()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .header("Origin", "https://zumiscribe.com")
            .buildAsync(URI("ws://127.0.0.1:8765/?diarize=0"), object : WebSocket.Listener {
                override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    heard.put(data.toString()); ws.request(1); return null
                }
                override fun onPong(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
                    heard.put("pong"); ws.request(1); return null
                }
            }).get(10, TimeUnit.SECONDS)
        // The bridge sends ready first once the session has started.
        assertEquals("{\"type\":\"ready\"}", heard.poll(30, TimeUnit.SECONDS))
        // The server's frame loop answers the ping with a pong.
        socket.sendPing(ByteBuffer.wrap(byteArrayOf(1))).get()
        assertEquals("pong", heard.poll(10, TimeUnit.SECONDS))
        // The speech plus one second (16,000 samples) of silence, as 16-bit PCM bytes.
        val audio = pcm16(speech(context, "Good morning everyone.") + FloatArray(16000))
        // Sent in frames of 3200 bytes, which is 1600 samples or 0.1 s at 16 kHz.
        for (at in audio.indices step 3200) {
            socket.sendBinary(ByteBuffer.wrap(audio, at, minOf(3200, audio.size - at)), true).get()
        }
        // The text "stop" asks the session to finish, and messages are then read until "done".
        socket.sendText("stop", true).get()
        val said = generateSequence { heard.poll(120, TimeUnit.SECONDS) }.takeWhile { it != "{\"type\":\"done\"}" }.toList()
        val finals = said.filter { it.startsWith("{\"type\":\"final\"") }
        assertTrue(said.toString(), finals.isNotEmpty())
        assertTrue(finals[0], Regex(""""speaker":"1","text":"[a-z ']+","start":0\.[0-9]+,"end":[0-9.]+\}""").containsMatchIn(finals[0]))
        // The bridge counts exactly one live session for this socket.
        assertEquals(1, BridgeService.bridge!!.liveSessions.get())
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
    }

    @Test
    fun endsALiveSessionClosedWhileItStarts() {
        val starting = CountDownLatch(1)
        val go = CountDownLatch(1)
        val ended = CountDownLatch(1)
        // newLive blocks until go opens, so the socket can be closed while its session is still
        // starting.
        val slow = object : Backend {
            override fun isLoaded() = true
            override fun loadEngine() {}
            override fun modelsReady() = true
            override fun newLive(diarize: Boolean, emit: (String) -> Unit): LiveHandle {
                starting.countDown(); go.await()
                return object : LiveHandle {
                    override fun feed(pcm16: ByteArray) {}
                    override fun finish() {}
                    override fun close() = ended.countDown()
                }
            }
            override fun transcribeFile(file: File, diarize: Boolean, progress: (String, Double) -> Unit,
                cancelled: () -> Boolean) = error("not used")
        }
        val active = LinkedBlockingQueue<Boolean>()
        // A separate server on a free port uses this slow backend instead of the service's;
        // onActive records each change of activity.
        val server = Server(Bridge(slow, Jobs(context.cacheDir, slow, Executors.newSingleThreadExecutor()), onActive = { active.put(it) }), 0)
        val closed = CountDownLatch(1)
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${server.port}/"), object : WebSocket.Listener {
                override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? {
                    closed.countDown(); return null
                }
            }).get(10, TimeUnit.SECONDS)
        assertTrue(starting.await(10, TimeUnit.SECONDS))
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        Thread.sleep(200) // the server's onClose has run by now
        // newLive returns only now, after the socket is gone.
        go.countDown()
        // The handle that arrived late is closed instead of being left running.
        assertTrue(ended.await(10, TimeUnit.SECONDS))
        // Activity turns on for the starting session and off once it has ended.
        assertEquals(true, active.poll(10, TimeUnit.SECONDS))
        assertEquals(false, active.poll(10, TimeUnit.SECONDS))
        server.stop()
    }

    @Test
    fun translatesText() {
        val (status, body) = http("GET /translate/languages HTTP/1.1\n$page")
        assertEquals(200, status)
        assertTrue(body, body.contains("\"en\",\"eo\",\"es\""))
        val text = "The house is big.".toByteArray()
        val ask = "POST /translate?source=en&target=es HTTP/1.1\n$page\nContent-Length: ${text.size}"
        // The pair is prepared before any translation is asked for.
        assertEquals("{\"ok\":true}", http("POST /translate/prepare?source=en&target=es HTTP/1.1\n$page").second)
        assertEquals(200 to "{\"text\":\"La casa es grande.\"}", http(ask, text))
        // The same source and target, or an unknown code, gets 400.
        assertEquals(400, http(ask.replace("target=es", "target=en"), text).first)
        assertEquals(400, http(ask.replace("target=es", "target=xx"), text).first)
        // Translation needs a Content-Length, and 20001 bytes is too large, so it gets 413.
        assertEquals(411, http("POST /translate?source=en&target=es HTTP/1.1\n$page").first)
        assertEquals(413, http("POST /translate?source=en&target=es HTTP/1.1\n$page\nContent-Length: 20001").first)
        // Apertium has no English to French: prepared, it still cannot translate.
        http("POST /translate/prepare?source=en&target=fr HTTP/1.1\n$page")
        val (failed, why) = http(ask.replace("target=es", "target=fr"), text)
        // A translator failure is answered with 502.
        assertEquals(502, failed)
        assertTrue(why, why.startsWith("{\"error\":\"The phone could not translate"))
    }
}
