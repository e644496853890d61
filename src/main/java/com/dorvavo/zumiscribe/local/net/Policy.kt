/*
 * Decides from the Host and Origin headers whether a request may reach the bridge.
 */
package com.dorvavo.zumiscribe.local.net

object Policy {
    /** The ZumiScribe web page's origins. */
    val defaultOrigins = listOf("https://zumiscribe.com", "https://www.zumiscribe.com")

    private val loopback = Regex("""(localhost|127\.0\.0\.1|\[::1])(:\d*)?""", RegexOption.IGNORE_CASE)

    /** True when the Host header names this phone's loopback address (any port); a missing one is refused. */
    fun hostOk(host: String?): Boolean = host != null && loopback.matches(host.trim())

    /** No Origin (no web page sent it) is allowed; an Origin only when it is in [allowed]. */
    fun originAllowed(origin: String?, allowed: List<String>): Boolean = origin == null || origin in allowed
}
