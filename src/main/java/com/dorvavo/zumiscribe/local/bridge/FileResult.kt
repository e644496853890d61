/*
 * Holds what Backend.transcribeFile returns: the recording's duration and its transcribed lines.
 */
package com.dorvavo.zumiscribe.local.bridge

data class FileResult(val duration: Double, val lines: List<FileLine>)
