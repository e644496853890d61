/*
 * Writes unmasked WebSocket frames to a socket's output stream. Both sendText and close go through
 * send, which builds each frame header and writes it under a lock on the stream. The closed flag
 * is shared: once close or a failed write sets it, only close frames still go out.
 */
package com.dorvavo.zumiscribe.local.net

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Socket

/** One open WebSocket. Thread-safe sends (synchronized on the output stream). */
class WsConnection(
    private val socket: Socket,
    private val out: OutputStream,
) {
    /**
     * Volatile so threads outside the lock see it.
     */
    @Volatile var closed: Boolean = false
        private set

    fun sendText(text: String) = send(0x1, text.toByteArray(Charsets.UTF_8))
    fun close(code: Int = 1000, reason: String = "") {
        if (closed) return
        // The close payload is a big-endian two-byte status code followed by the UTF-8 reason. For
        // example, 1000 becomes the bytes 0x03 and 0xE8.
        val payload = ByteArray(2 + reason.toByteArray(Charsets.UTF_8).size)
        payload[0] = (code shr 8).toByte(); payload[1] = code.toByte()
        System.arraycopy(reason.toByteArray(Charsets.UTF_8), 0, payload, 2, payload.size-2)
        send(0x8, payload)
        closed = true
        try { socket.shutdownOutput() } catch (_: Exception) {}
    }

    internal fun send(opcode: Int, payload: ByteArray) {
        synchronized(out) {
            if (closed && opcode != 0x8) return
            try {
                val header = ByteArrayOutputStream()
                header.write(0x80 or opcode)          // FIN + opcode, server frames never masked
                when {
                    // A 300-byte payload writes 126, then 0x01 and 0x2C. Lengths of 65536 and
                    // above use 127 plus eight bytes.
                    payload.size < 126 -> header.write(payload.size)
                    payload.size < 65536 -> {
                        header.write(126)
                        header.write((payload.size shr 8) and 0xFF)
                        header.write(payload.size and 0xFF)
                    }
                    else -> {
                        header.write(127)
                        val len = payload.size.toLong()
                        for (i in 7 downTo 0) header.write(((len shr (i * 8)) and 0xFF).toInt())
                    }
                }
                out.write(header.toByteArray())
                out.write(payload)
                out.flush()
            } catch (_: Exception) {
                // Write failures are swallowed and mark the connection closed.
                closed = true
            }
        }
    }
}
