package com.dorvavo.zumiscribe.local.bridge

import com.dorvavo.zumiscribe.local.net.Handler
import com.dorvavo.zumiscribe.local.net.Json
import com.dorvavo.zumiscribe.local.net.Policy
import com.dorvavo.zumiscribe.local.net.Request
import com.dorvavo.zumiscribe.local.net.Response
import com.dorvavo.zumiscribe.local.net.WsConnection
import com.dorvavo.zumiscribe.local.net.WsHandler

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * The phone's HTTP and WebSocket surface:
 *
 *   - GET  /health, /healthz          — service, engine, version, models, busy
 *   - POST /jobs                      — file upload (raw body; name in the query)
 *   - GET  /jobs/{id}[/partial]       — status
 *   - DELETE /jobs/{id}               — cancel
 *   - GET  /translate/languages       — languages
 *   - POST /translate[/prepare]       — prepare / translate text
 *   - / (WebSocket, binary)           — one live session: audio in, lines out
 *
 * Every answer to a request with an Origin carries CORS headers; the
 * origin policy is `Policy.originAllowed` with the current allowlist.
 */
class Bridge(
    private val backend: Backend,
    private val jobs: Jobs,
    /** Read on every request, so allowlist changes apply without a restart. */
    private val allowedOrigins: () -> List<String> = { Policy.defaultOrigins },
    /** Called with true when work begins and false when the last work ends. */
    private val onActive: (Boolean) -> Unit = {},
    /** The installed build's version, reported by /health. */
    private val version: String = "0",
    /** Translation, when the phone has it. Null = the translate
     *  routes answer that the phone has no translator. */
    private val translator: Translator? = null,
) : Handler {

    /** The most recently seen allowed Origin. */
    @Volatile var lastOrigin: String? = null

    /** Count of live sessions started. */
    val liveSessions = AtomicInteger()

    /** Concurrent work in progress (files and live sessions). */
    private val active = AtomicInteger()
    val busy: Boolean get() = active.get() > 0

    /** Single emission point for the active flag: raised on the first
     *  unit of work, lowered when the last one ends. */
    fun activity(up: Boolean) {
        val now = if (up) active.incrementAndGet() else active.decrementAndGet()
        if (up && now == 1) onActive(true)
        if (!up && now == 0) onActive(false)
    }

    private fun allowed(req: Request): Boolean =
        Policy.hostOk(req.headers["host"]) &&
        Policy.originAllowed(req.origin, allowedOrigins())

    private fun cors(req: Request, res: Response): Response {
        val origin = req.origin ?: return res
        return Response(res.status, res.body, res.contentType, res.headers + mapOf(
            "Access-Control-Allow-Origin" to origin,
            "Vary" to "Origin",
            "Access-Control-Allow-Methods" to "GET, POST, DELETE, OPTIONS",
            "Access-Control-Allow-Headers" to "Content-Type, Accept",
            "Access-Control-Allow-Private-Network" to "true",
            "Access-Control-Max-Age" to "600",
        ))
    }

    private fun error(status: Int, message: String) =
        Response(status, """{"error":${Json.str(message)}}""")

    override fun http(req: Request): Response {
        // DNS-rebinding guard first, then the origin gate.
        if (!allowed(req)) return error(403,
            "This address only answers pages of ZumiScribe on this phone.")
        req.origin?.let { lastOrigin = it }
        if (req.method == "OPTIONS") return cors(req, Response(204))
        return cors(req, route(req))
    }

    private fun route(req: Request): Response {
        val path = req.path.trimEnd('/')

        if (req.method == "GET" && (path == "/health" || path == "/healthz")) {
            return Response(200,
                """{"ok":true,"service":"zumiscribe-phone","engine":"parakeet-tdt-0.6b-v3","version":${Json.str(version)},"modelsReady":${backend.modelsReady()},"translate":${translator != null},"loaded":${backend.isLoaded()},"busy":$busy}""")
        }

        if (req.method == "POST" && path == "/jobs") {
            if (!backend.modelsReady()) return error(503,
                "The models are not downloaded yet. Open the ZumiScribe Local app and press Download the models.")
            // Fail before reading body bytes: the size must be declared and within 1.5 GB.
            if (req.contentLength < 0) return error(411, "The upload needs its length.")
            if (req.contentLength > 1_500_000_000L) return error(413,
                "That file is too large for the phone (over 1.5 GB).")
            val job = try {
                jobs.create(
                    req,
                    diarize = req.query["diarize"] != "0",
                    name = req.query["name"] ?: "audio",
                )
            } catch (e: Exception) {
                return error(400, "The upload did not finish: ${e.message}")
            }
            return Response(200, """{"id":${Json.str(job.id)}}""")
        }

        if (path.startsWith("/translate")) return translate(req, path)

        Regex("""/jobs/([0-9a-f]+)(/partial)?""").matchEntire(path)?.let { m ->
            val id = m.groupValues[1]
            when (req.method) {
                "GET" -> {
                    val job = jobs.get(id) ?: return error(404, "No such job.")
                    if (m.groupValues[2].isNotEmpty()) return error(404, "No partial text.")
                    return Response(200, jobs.json(job))
                }
                "DELETE" ->
                    return Response(200, if (jobs.cancel(id)) """{"ok":true}""" else """{"ok":false}""")
            }
        }
        return error(404, "Nothing here.")
    }

    /** GET /translate/languages, POST /translate[/prepare]. Without a
     *  translator the whole family answers that this phone has none. */
    private fun translate(req: Request, path: String): Response {
        val tr = translator ?: return error(404, "This phone app has no translation.")
        val languages = tr.languages()

        if (req.method == "GET" && path == "/translate/languages") {
            return Response(200,
                """{"languages":[${languages.joinToString(",") { Json.str(it) }}]}""")
        }
        if (req.method != "POST" || (path != "/translate" && path != "/translate/prepare")) {
            return error(404, "Nothing here.")
        }

        val source = req.query["source"].orEmpty()
        val target = req.query["target"].orEmpty()
        if (source !in languages || target !in languages || source == target) {
            return error(400, "Those languages cannot be translated.")
        }

        return try {
            if (path == "/translate/prepare") {
                tr.prepare(source, target)
                Response(200, """{"ok":true}""")
            } else {
                // Cap by declared length, as /jobs does.
                if (req.contentLength < 0) return error(411, "The text needs its length.")
                if (req.contentLength > 20_000) return error(413,
                    "That text is too long to translate at once.")
                val sink = ByteArrayOutputStream()
                req.copyBodyTo(sink)
                val text = sink.toString(Charsets.UTF_8.name())
                val translated = if (text.isBlank()) "" else tr.translate(source, target, text)
                Response(200, """{"text":${Json.str(translated)}}""")
            }
        } catch (e: Exception) {
            error(502, "The phone could not translate: ${e.message}")
        }
    }

    override fun websocket(req: Request): WsHandler? {
        if (!allowed(req) || req.path.trimEnd('/') != "") return null
        req.origin?.let { lastOrigin = it }
        return AsrSocket(req.query["diarize"] != "0")
    }

    // ─── live session: audio in, lines out ─────────────────────────

    /**
     * One socket = one live session. Binary frames feed the live handle;
     * the text "stop" finishes it, and closing the socket closes it.
     */
    inner class AsrSocket(private val diarize: Boolean) : WsHandler {
        @Volatile private var live: LiveHandle? = null
        @Volatile private var stopped = false
        @Volatile private var counted = false

        override fun onOpen(conn: WsConnection) {
            // Loading the engine can block, so the session starts on its own thread.
            Thread({
                try {
                    if (!backend.modelsReady()) {
                        conn.sendText("""{"type":"error","error":"The models are not downloaded yet. Open the ZumiScribe Local app and press Download the models."}""")
                        conn.close(1011, "models missing")
                        return@Thread
                    }
                    backend.loadEngine()
                    val handle: LiveHandle
                    // Held against onClose, so a close cannot slip in before the handle is stored.
                    synchronized(this) {
                        if (conn.closed) return@Thread
                        activity(true)
                        counted = true
                        liveSessions.incrementAndGet()
                        handle = backend.newLive(diarize) { wire -> conn.sendText(wire) }
                        live = handle
                    }
                    if (stopped) handle.finish() else conn.sendText("""{"type":"ready"}""")
                } catch (t: Throwable) {
                    conn.sendText(
                        """{"type":"error","error":${Json.str("The phone could not start the speech engine: ${t.message}")}}""")
                    conn.close(1011, "engine failed")
                }
            }, "zs-live-start").start()
        }

        override fun onBinary(conn: WsConnection, data: ByteArray) {
            live?.feed(data) // no engine yet => frames predate "ready": drop
        }

        override fun onText(conn: WsConnection, text: String) {
            if (text.trim().lowercase() == "stop") {
                stopped = true
                live?.finish()
            }
        }

        override fun onClose(conn: WsConnection) = synchronized(this) {
            live?.close()
            if (counted) { counted = false; activity(false) }
        }
    }
}
