package com.dorvavo.zumiscribe.local.bridge

/** One transcribed line of a file, with its speaker and times. */
data class FileLine(val speaker: String, val text: String, val start: Double, val end: Double)
