/*
 * Builds string literals for hand-written JSON answers.
 */
package com.dorvavo.zumiscribe.local.net

object Json {
    /** [s] as a JSON string literal, quotes included. */
    fun str(s: String): String {
        val b = StringBuilder("\"")
        // Escapes quotes, backslashes and control characters below space. Every other character,
        // non-ASCII included, is copied as is, which JSON allows.
        for (c in s) when (c) {
            '"' -> b.append("\\\"")
            '\\' -> b.append("\\\\")
            '\n' -> b.append("\\n")
            '\r' -> b.append("\\r")
            '\t' -> b.append("\\t")
            '\b' -> b.append("\\b")
            '\u000C' -> b.append("\\f")
            // Other control characters: \u0001 becomes "\u0001".
            else -> if (c < ' ') b.append("\\u").append(c.code.toString(16).padStart(4, '0')) else b.append(c)
        }
        return b.append('"').toString()
    }
}
