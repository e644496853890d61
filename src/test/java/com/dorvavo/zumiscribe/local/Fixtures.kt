/*
 * Test helpers that make speech audio with the espeak-ng program, turn float samples into the
 * bytes the page streams, walk a view tree, lay down placeholder model files and speak raw HTTP to
 * the bridge. speech decodes the WAV from speechWav through AudioFile just as an upload is
 * decoded.
 */
package com.dorvavo.zumiscribe.local

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket

/** Speech from espeak-ng, as a WAV file. */
fun speechWav(text: String, vararg voice: String): File {
    val wav = File.createTempFile("speech", ".wav").apply { deleteOnExit() }
    val espeak = ProcessBuilder(listOf("espeak-ng", *voice, "-w", wav.path, text)).inheritIO().start()
    check(espeak.waitFor() == 0) { "espeak-ng failed" }
    return wav
}

/** Speech from espeak-ng as 16 kHz mono samples, read the way an upload is. */
fun speech(context: Context, text: String, vararg voice: String): FloatArray =
    AudioFile.decode(context, Uri.fromFile(speechWav(text, *voice))) {}

/** Little-endian 16-bit PCM, as the page streams it. */
fun pcm16(samples: FloatArray): ByteArray = ByteArray(samples.size * 2).also { out ->
    samples.forEachIndexed { i, s ->
        val v = (s * 32767).toInt()
        // Low byte first, then the high byte: a sample of 0.5 gives 16383, stored as 0xFF then
        // 0x3F.
        out[2 * i] = v.toByte(); out[2 * i + 1] = (v shr 8).toByte()
    }
}

/** A view and all the views inside it. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The placeholder model files, where the downloads would put them. */
fun installModels(base: File) = Models.items.forEach { Models.file(base, it.name).writeText("placeholder") }

/** One raw HTTP exchange with the bridge: the status and the body. */
fun http(head: String, body: ByteArray = ByteArray(0), port: Int = BridgeService.PORT): Pair<Int, String> =
    Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().apply { write((head.replace("\n", "\r\n") + "\r\n\r\n").toByteArray()); write(body); flush() }
        // Closing the write side marks the request as complete, so the read below runs until the
        // server closes the connection.
        socket.shutdownOutput()
        val answer = ByteArrayOutputStream().also { socket.getInputStream().copyTo(it) }.toString(Charsets.UTF_8.name())
        // The status is the second word of the status line, e.g. 200 from "HTTP/1.1 200 OK", and
        // the body is everything after the first blank line.
        answer.substringAfter(' ').substringBefore(' ').toInt() to answer.substringAfter("\r\n\r\n")
    }
