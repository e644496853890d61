/*
 * Builds the app's single screen in code and starts the bridge service when it opens. A one-second
 * tick reads BridgeService.bridge again into the status line. render rebuilds the whole list of
 * model groups, buttons and translation languages from the volatile fields. Every blocking action
 * runs through background on a new thread, which stores any failure in message and renders again
 * on the UI thread. downloading, stop and progress are shared between that thread and the buttons.
 */
package com.dorvavo.zumiscribe.local

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** The app's one screen, built in code: the bridge's status, the models and the translation languages. */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private val main = Handler(Looper.getMainLooper())

    /** The bridge's status, read again every second. */
    private val tick = object : Runnable {
        override fun run() {
            val bridge = BridgeService.bridge
            status.text = if (bridge == null) "Starting the bridge…" else
                "Serving ${BridgeService.ADDRESS}, ${if (bridge.busy) "busy" else "idle"}. " +
                    "Last page: ${bridge.lastOrigin ?: "none"}. Live sessions: ${bridge.liveSessions.get()}"
            main.postDelayed(this, 1000)
        }
    }

    /** Installed translation languages; null until read. */
    @Volatile private var languages: Set<String>? = null
    /**
     * While set, render leaves out the per-group buttons and the download-all button, so no second
     * download can be started from this screen.
     */
    @Volatile private var downloading = false
    /**
     * Polled by Models.download through the { stop } lambda; the Stop button sets it.
     */
    @Volatile private var stop = false
    @Volatile private var progress = ""
    @Volatile private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(status)
                addView(list)
            })
        })
        // startForegroundService obliges the service to call startForeground soon, which
        // BridgeService does in onCreate.
        startForegroundService(Intent(this, BridgeService::class.java))
        // Reading the installed languages blocks, so it runs off the main thread; render shows
        // "Reading the languages…" until the set arrives.
        background { languages = Languages.installed() }
        // The first run draws the status at once and schedules the next tick.
        tick.run()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun render() {
        val base = filesDir
        // Everything is rebuilt from the fields on each call, so any state change needs a render
        // on the UI thread to show.
        list.removeAllViews()
        for (group in Models.groups) {
            val installed = Models.installed(base, group)
            text("${group.title}: ${group.why} ${group.mb} MB, ${if (installed) "installed" else "not installed"}")
            // While a download runs, the group's Remove or Download button is left out.
            if (downloading) continue
            if (installed) button("Remove ${group.title}") { background { Models.delete(base, group) } }
            else button("Download ${group.title}") { download(listOf(group)) }
        }
        if (downloading) {
            text(progress)
            button("Stop") { stop = true }
        } else {
            button("Download the models (${Models.totalMb} MB)") { download(Models.groups) }
        }
        text("Storage in use: ${Models.usedMb(base)} MB")
        text("Translation languages, about ${Languages.APPROX_MB} MB each")
        val installed = languages
        if (installed == null) text("Reading the languages…")
        else for ((code, name) in Languages.all()) {
            if (code in installed) button("Remove $name") { language { Languages.delete(code) } }
            else button("Download $name") { language { Languages.download(code) } }
        }
        if (message.isNotEmpty()) text(message)
    }

    private fun download(which: List<Models.Group>) {
        // Set before the thread starts, so the immediate render in background already shows the
        // progress line and Stop.
        downloading = true
        stop = false
        progress = "Starting the download…"
        background {
            try {
                Models.download(filesDir, { done, total, current ->
                    progress = "%.0f of %d MB, %s".format(done, total, current)
                    // Progress comes from the download thread, so the redraw is posted to the UI
                    // thread.
                    runOnUiThread { render() }
                }, { stop }, which)
            } finally {
                // Cleared even when the download stops or fails, so the buttons come back;
                // background then renders with the failure message.
                downloading = false
            }
        }
    }

    /**
     * Reads the installed set again after each add or remove, so that language's button flips.
     */
    private fun language(work: () -> Unit) = background {
        work()
        languages = Languages.installed()
    }

    /** Runs blocking [work] off the main thread, then shows the outcome. */
    private fun background(work: () -> Unit) {
        // Clears the previous outcome before new work starts.
        message = ""
        Thread {
            // An exception with no message falls back to its toString, so the screen never shows
            // "Failed: null".
            val failure = try { work(); null } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread {
                if (failure != null) message = "Failed: $failure"
                render()
            }
        }.start()
        // This render runs at once and shows the state set before the call, while the work is
        // still going.
        render()
    }

    private fun text(value: String) = list.addView(TextView(this).apply { text = value })

    private fun button(label: String, onClick: () -> Unit) =
        list.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
}
