package com.dorvavo.zumiscribe.local.bridge

/**
 * A voice detector: fed audio windows, it reports finished segments.
 */
interface Detector {
    /** Audio samples, in capture order. */
    fun accept(window: FloatArray)

    /** Decide whatever partial input is still pending. */
    fun flush()

    /** The next finished segment, or null if there is none yet. */
    fun next(): Seg?

    /** Free the detector's resources. */
    fun release()

    /** Whether speech is in progress. */
    fun speaking(): Boolean
}
