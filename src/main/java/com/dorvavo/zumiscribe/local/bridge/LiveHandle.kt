package com.dorvavo.zumiscribe.local.bridge

/** A live transcription session. */
interface LiveHandle {
    /**
     * Takes raw 16-bit PCM bytes; other samples are rejected.
     */
    fun feed(pcm16: ByteArray)
    fun finish()
    fun close()
}
