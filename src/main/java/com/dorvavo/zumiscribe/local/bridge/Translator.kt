/*
 * Lets the bridge's /translate routes turn text from one language code to another on the phone;
 * prepare readies a pair and blocks until any download is done.
 */
package com.dorvavo.zumiscribe.local.bridge

/** Translation on the phone, behind the /translate routes. */
interface Translator {
    /** The language codes it can translate between. */
    fun languages(): List<String>

    /** Gets the pair ready, downloading what it lacks; blocks until then. */
    fun prepare(source: String, target: String)

    fun translate(source: String, target: String, text: String): String
}
