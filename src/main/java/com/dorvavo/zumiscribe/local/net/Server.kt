/*
 * A small HTTP/1.1 and WebSocket server that listens only on the loopback address. The constructor
 * binds and starts an accept thread, and each connection gets a daemon thread running serve. serve
 * reads the request line and headers into a Request. It then asks the Handler for a WebSocket
 * handler and runs the frame loop, or writes the Handler's Response. Handler exceptions become a
 * 500 JSON answer, and every answer closes the connection. stop closes the listening socket, which
 * ends the accept loop.
 */
package com.dorvavo.zumiscribe.local.net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread

/**
 * HTTP/1.1 and WebSocket on 127.0.0.1, one daemon thread per connection,
 * one request per connection (`Connection: close`).
 */
class Server(private val handler: Handler, port: Int) {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))

    /** The bound port: binding and accepting start on construction, so [port] 0 picks a free one. */
    val port: Int = server.localPort

    init {
        thread(isDaemon = true, name = "zs-accept") {
            while (true) {
                // accept throws once stop closes the socket, which ends the loop and its thread.
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "zs-conn") { serve(socket) }
            }
        }
    }

    /** Stops accepting; open connections finish on their own. */
    fun stop() = server.close()

    private fun serve(socket: Socket) = try {
        socket.use {
            val input = BufferedInputStream(socket.getInputStream())
            val out = BufferedOutputStream(socket.getOutputStream())
            // The request line splits into method, target and version. A connection that closes
            // before sending a line gets no answer, and a line with fewer than two parts throws
            // into the outer catch.
            val (method, target) = (readLine(input) ?: return@use).split(" ")
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input)
                // An empty line ends the headers, and so does end of stream.
                if (line.isNullOrEmpty()) break
                val i = line.indexOf(':')
                // Names are lower-cased so lookups ignore case. A repeated name keeps its last
                // value, and lines without a colon are skipped.
                if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
            }
            // "/jobs?name=a%20b.wav&diarize=0" gives the path "/jobs" and the query {name=a b.wav,
            // diarize=0}.
            val req = Request(method, target.substringBefore('?'), query(target.substringAfter('?', "")), headers, input)
            val key = headers["sec-websocket-key"]
            val res = try {
                // An upgrade needs GET, Upgrade: websocket in any case and a key; any other
                // request goes to handler.http.
                if (method == "GET" && headers["upgrade"].equals("websocket", true) && key != null) {
                    val ws = handler.websocket(req)
                    // The WebSocket path writes its own 101 answer and skips the drain below.
                    if (ws != null) return@use websocket(socket, input, out, key, ws)
                    Response(403, """{"error":"This WebSocket is refused."}""")
                } else handler.http(req)
            } catch (e: Exception) {
                // Any exception from the handler becomes a 500, with its text escaped into the
                // JSON.
                Response(500, """{"error":${Json.str("The phone failed: $e")}}""")
            }
            write(out, res)
            // The handler may have left body bytes unread; closing with them
            // pending would reset the connection and lose the answer.
            socket.shutdownOutput()
            // Reads and throws away what the client still sends, for at most one second. Each read
            // times out at the time left, and the loop ends early once the client closes its side.
            val end = System.currentTimeMillis() + 1000
            val buf = ByteArray(8192)
            while (true) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                if (input.read(buf) < 0) break
            }
        }
    } catch (_: Exception) {
    }

    private fun write(out: OutputStream, res: Response) {
        // Encoded once as UTF-8 bytes, so Content-Length counts bytes, not characters.
        val body = if (res.status == 204) ByteArray(0) else res.body.toByteArray(Charsets.UTF_8)
        val head = StringBuilder("HTTP/1.1 ${res.status} ${reason(res.status)}\r\n")
            .append("Content-Type: ${res.contentType}\r\n")
        // RFC 9110: a 204 carries no Content-Length.
        if (res.status != 204) head.append("Content-Length: ${body.size}\r\n")
        head.append("Connection: close\r\n")
        for ((k, v) in res.headers) head.append("$k: $v\r\n")
        // Header text is written as ISO-8859-1, one byte per character.
        out.write(head.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    private fun websocket(socket: Socket, input: InputStream, out: OutputStream, key: String, ws: WsHandler) {
        // Sec-WebSocket-Accept is the base64 SHA-1 of the client's key joined with the fixed GUID
        // from RFC 6455; the client checks it before the socket opens.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.ISO_8859_1)))
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.flush()
        // Every write after the handshake goes through this WsConnection, which other threads may
        // also hold.
        val conn = WsConnection(socket, out)
        try {
            // onOpen runs before any frame is read, so the handler can send first.
            ws.onOpen(conn)
            frames(DataInputStream(input), conn, ws)
        } catch (_: Exception) {
            // EOF or a dropped peer ends the session like a close.
        } finally {
            conn.close() // marks it closed for other threads still holding it
            // Runs after the close, whether the loop ended on a close frame, end of stream or an
            // error, and also when onOpen threw.
            ws.onClose(conn)
        }
    }

    /** Reads client frames until a close frame; throws at EOF. */
    private fun frames(input: DataInputStream, conn: WsConnection, ws: WsHandler) {
        val message = ByteArrayOutputStream()
        var opcode = 0
        while (true) {
            // The first byte holds the FIN bit (0x80) and the opcode in its low four bits. The
            // second holds the mask bit (0x80) and a 7-bit length.
            val b0 = input.readUnsignedByte()
            val b1 = input.readUnsignedByte()
            // 126 means a 16-bit length follows and 127 a 64-bit one, so a 300-byte payload
            // arrives as 126 followed by 0x012C.
            val len = when (val n = b1 and 0x7F) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> n
            }
            val mask = ByteArray(4)
            // Client frames carry a four-byte mask. Without one the mask stays zero, and the xor
            // leaves the data as it is.
            if (b1 and 0x80 != 0) input.readFully(mask)
            val data = ByteArray(len)
            input.readFully(data)
            // Byte i is unmasked with mask byte i mod 4.
            for (i in data.indices) data[i] = (data[i].toInt() xor mask[i and 3].toInt()).toByte()
            when (val op = b0 and 0x0F) {
                // A close frame closes the connection and returns normally, and websocket's
                // finally then calls onClose.
                0x8 -> { conn.close(); return }
                // A ping is answered with a pong (0xA) carrying the same data.
                0x9 -> conn.send(0xA, data)
                0xA -> {}
                else -> {
                    // Continuation frames (opcode 0) join the message they continue.
                    if (op != 0) opcode = op
                    message.write(data)
                    // With FIN set, the buffered fragments form one message: text for opcode 1,
                    // binary for anything else.
                    if (b0 and 0x80 != 0) {
                        val whole = message.toByteArray()
                        message.reset()
                        if (opcode == 0x1) ws.onText(conn, String(whole, Charsets.UTF_8)) else ws.onBinary(conn, whole)
                    }
                }
            }
        }
    }

    /**
     * Reads up to a newline and drops a trailing CR, so both CRLF and a bare LF end a line. Each
     * byte becomes one char, and null comes back only at end of stream with nothing read.
     */
    private fun readLine(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    /**
     * A pair without "=" gets an empty value, and a repeated name keeps its last value. URLDecoder
     * also turns "+" into a space.
     */
    private fun query(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /**
     * Only these codes get their standard phrase; any other code is sent with the word "Status".
     */
    private fun reason(status: Int) = when (status) {
        200 -> "OK"
        204 -> "No Content"
        400 -> "Bad Request"
        403 -> "Forbidden"
        404 -> "Not Found"
        411 -> "Length Required"
        413 -> "Content Too Large"
        500 -> "Internal Server Error"
        502 -> "Bad Gateway"
        503 -> "Service Unavailable"
        else -> "Status"
    }
}
