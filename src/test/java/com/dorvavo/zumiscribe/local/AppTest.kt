/*
 * Robolectric tests of the main screen. They open MainActivity, let the main looper run until the
 * expected texts appear, and press buttons by their labels. One test starts the bridge service and
 * asks for /health. One serves model files from a local HTTP server on port 18081 to download,
 * stop and remove the models. One adds and removes a translation language.
 */
package com.dorvavo.zumiscribe.local

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The screen: the bridge's status, the model downloads and the translation languages. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var screen: ActivityController<MainActivity>

    @Before
    fun open() {
        // setup runs the activity through onCreate to onResume, so the first render and tick have
        // already run.
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        screen.pause().stop().destroy()
    }

    private fun texts() = views(screen.get().window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Runs the main looper until [text] shows, as the app's host would. */
    private fun waitFor(text: String) {
        val until = System.currentTimeMillis() + 10_000
        // Matching a prefix lets a caller wait for "Failed: " without knowing the message.
        while (texts().none { it.startsWith(text) }) {
            check(System.currentTimeMillis() < until) { "\"$text\" never showed: ${texts()}" }
            Thread.sleep(20)
            // idleFor moves the paused main looper's clock on by 100 ms, running the posted ticks
            // and runOnUiThread work. The sleep gives the background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun press(label: String) {
        waitFor(label)
        // first throws if no button has this label, even when a text with it showed.
        views(screen.get().window.decorView).filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
    }

    @Test
    fun opensAndStartsTheBridge() {
        // The activity only asked for the service; the test starts it itself so that the bridge
        // gets published.
        val started = shadowOf(screen.get()).nextStartedService
        assertEquals(BridgeService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BridgeService::class.java, started).create().startCommand(0, 1)
        try {
            waitFor("Serving http://127.0.0.1:8765, idle. Last page: none. Live sessions: 0")
            waitFor("Speech to text: Parakeet v3")
            waitFor("Download Speaker labels")
            waitFor("Download German")
            val (status, body) = http("GET /health HTTP/1.1\nHost: 127.0.0.1:8765")
            assertEquals(200, status)
            // The models are not installed in this test, so modelsReady is false.
            assertTrue(body, body.contains("\"version\":\"1.0\",\"modelsReady\":false"))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun downloadsStopsAndRemovesTheModels() {
        // The models' home (see pom.xml): stubs/models, served here; the gate holds the first answer.
        val gate = CountDownLatch(1)
        val home = HttpServer.create(InetSocketAddress("127.0.0.1", 18081), 0)
        home.createContext("/") { exchange ->
            gate.await()
            val file = File("stubs/models" + exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        home.start()
        try {
            press("Download the models (${Models.totalMb} MB)")
            press("Stop")
            gate.countDown()
            // The stop comes back as a failure, which background shows with "Failed: ".
            waitFor("Failed: Download stopped")
            press("Download the models (${Models.totalMb} MB)")
            waitFor("Remove Speech to text")
            waitFor("Remove Speaker labels")
            assertTrue(Models.ready(screen.get().filesDir))
            waitFor("Storage in use: 0 MB")
            press("Remove Speaker labels")
            waitFor("Download Speaker labels")
            press("Download Speaker labels")
            waitFor("Remove Speaker labels")
        } finally {
            home.stop(0)
        }
        // With the home gone, the failure shows on the screen.
        press("Remove Speech to text")
        // With the model server stopped, this download cannot connect and must fail.
        press("Download Speech to text")
        waitFor("Failed: ")
    }

    @Test
    fun downloadsAndRemovesTranslationLanguages() {
        press("Download German")
        press("Remove German")
        waitFor("Download German")
    }
}
