/*
 * Holds the parsed request line and headers while the body stays unread on the socket's stream, so
 * a handler decides whether and where to copy it.
 */
package com.dorvavo.zumiscribe.local.net

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/** One parsed HTTP request; the body stays on the connection until [copyBodyTo]. */
class Request(
    val method: String,
    /** Without the query. */
    val path: String,
    /** URL-decoded query parameters. */
    val query: Map<String, String>,
    /** Names in lower case. */
    val headers: Map<String, String>,
    private val input: InputStream,
) {
    val origin: String? get() = headers["origin"]

    /** The declared body size; -1 when the request gives no Content-Length. */
    val contentLength: Long = headers["content-length"]?.toLongOrNull() ?: -1

    /** Copies exactly [contentLength] body bytes to [out]; throws EOFException when the body ends early. */
    fun copyBodyTo(out: OutputStream) {
        val buf = ByteArray(65536)
        var left = contentLength
        while (left > 0) {
            // Asks for no more than is left, so bytes past the declared length stay on the stream.
            // With 100 declared and 10 sent, read returns -1 once the client ends its output, and
            // the message says 10 of 100.
            val n = input.read(buf, 0, minOf(left, buf.size.toLong()).toInt())
            if (n < 0) throw EOFException("The body ended after ${contentLength - left} of $contentLength bytes.")
            out.write(buf, 0, n)
            left -= n
        }
    }
}
