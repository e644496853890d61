/*
 * A plain value that Server.write turns into bytes; the body is text, sent as JSON unless
 * contentType says otherwise.
 */
package com.dorvavo.zumiscribe.local.net

/** One HTTP answer; the server adds Content-Length and Connection: close. */
class Response(
    val status: Int,
    val body: String = "",
    val contentType: String = JSON,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}
