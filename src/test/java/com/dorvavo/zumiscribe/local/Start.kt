/*
 * Runs the app interactively under Robolectric. The activity's started BridgeService is built by
 * hand. A loop then advances the main looper, prints the screen's text when it changes and clicks
 * the button whose label was typed. A daemon thread moves stdin lines into a queue and adds END
 * when input closes, which ends the loop.
 */
package com.dorvavo.zumiscribe.local

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The start (README): opens MainActivity under Robolectric and plays the host's part. It creates
 * the service that the activity started, keeps the main looper running, prints the screen whenever
 * it changes, and presses the button whose label is typed on standard input, until that input ends.
 * Not a test: surefire leaves it alone, and exec:java runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records a started service, so the Intent is taken from the activity's
        // shadow to build and start it.
        val service = Robolectric.buildService(BridgeService::class.java, shadowOf(activity).nextStartedService)
            .create().startCommand(0, 1)
        println("ZumiScribe Local serves ${BridgeService.ADDRESS}")
        val typed = LinkedBlockingQueue<String>()
        Thread {
            // Lines are trimmed, so spaces around a typed label do not matter.
            System.`in`.bufferedReader().forEachLine { typed.put(it.trim()) }
            typed.put(END)
        }.apply { isDaemon = true }.start()
        var shown = ""
        while (true) {
            // Runs due main-thread work and moves the clock 100 ms each pass, so posted screen
            // updates show up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = lines(activity.window.decorView).joinToString("\n")
            if (screen != shown) {
                println("\n$screen")
                shown = screen
            }
            // Waits up to 100 ms for a label; without one, the loop goes round to idle and redraw
            // again.
            val label = typed.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (label == END) break
            val button = buttons(activity.window.decorView).firstOrNull { it.text.toString() == label }
            if (button == null) println("No button \"$label\" on the screen.") else button.performClick()
        }
        activity.finish()
        service.destroy()
    }

    private fun buttons(root: View) = views(root).filterIsInstance<Button>()

    private fun lines(root: View) = views(root).filterIsInstance<TextView>()
        .map { if (it is Button) "[${it.text}]" else it.text.toString() }

    private companion object {
        /**
         * The NUL prefix keeps this marker apart from ordinary typed labels.
         */
        const val END = "\u0000end"
    }
}
