package com.dorvavo.zumiscribe.local.bridge

import java.io.File
import java.util.concurrent.ExecutionException

/** Speech on the phone: the recognizer the bridge talks to. */
interface Backend {
    /** Whether the recognizer is loaded. */
    fun isLoaded(): Boolean

    /** Load the recognizer if it is not loaded already. */
    fun loadEngine()

    /** The model files in the app's storage. */
    fun modelsReady(): Boolean

    /**
     * Start a live session. Text is raised through `emit` as wire JSON;
     * the caller owns the returned handle and must close it.
     */
    fun newLive(diarize: Boolean, emit: (String) -> Unit): LiveHandle

    /** Transcribe a recording, reporting `progress` and checking `cancelled`. */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun transcribeFile(
        file: File,
        diarize: Boolean,
        progress: (String, Double) -> Unit,
        cancelled: () -> Boolean,
    ): FileResult
}
