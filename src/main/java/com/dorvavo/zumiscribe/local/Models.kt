/*
 * Lists the model files by group, checks which groups are complete in a models folder under a
 * given base directory, and downloads missing files with resume. A file counts as present only
 * when it is non-empty and has no ".part" sibling, so download writes into "<name>.part" and
 * renames it at the end. Readiness checks, deletion and download all go through dir, so they share
 * that folder and that naming rule. Download goes through the chosen groups in order, one file at
 * a time, and reports progress through a callback.
 */
package com.dorvavo.zumiscribe.local

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * The model files the app runs on, in two groups: speech to text, which is required, and speaker
 * labels, which are optional and can be skipped at the cost of only the labels.
 */
object Models {

    data class Item(val name: String, val url: String, val approxMb: Int)

    /** One thing a person turns on, named by what they can hear. */
    data class Group(
        val id: String,
        val title: String,
        val why: String,
        val required: Boolean,
        val items: List<Item>,
    ) {
        /**
         * Sum of the approximate sizes, e.g. speech is 621 + 11 + 6 + 1 + 1 = 640 and voices is 38
         * + 6 = 44.
         */
        val mb get() = items.sumOf { it.approxMb }
    }

    /** Points both download homes at another server, e.g. http://127.0.0.1:8000 serving stubs/models. */
    private val HOME: String? = System.getProperty("zumiscribe.models")
    /**
     * If the property is set, both bases become the same string, so every item path is appended to
     * that one server.
     */
    private val HF = HOME ?: "https://huggingface.co"
    private val GH = HOME ?: "https://github.com/k2-fsa/sherpa-onnx/releases/download"
    private val PK = "$HF/csukuangfj/sherpa-onnx-nemo-parakeet-tdt-0.6b-v3-int8/resolve/main"

    // Nemo's TitaNet, exported to ONNX by sherpa-onnx for speaker identification.
    private const val TITANET = "nemo_en_titanet_small.onnx"

    val speech = Group(
        "speech", "Speech to text",
        "Parakeet v3 and speech detection. 25 European languages.",
        required = true,
        items = listOf(
            Item("encoder.int8.onnx", "$PK/encoder.int8.onnx", 621),
            Item("decoder.int8.onnx", "$PK/decoder.int8.onnx", 11),
            Item("joiner.int8.onnx", "$PK/joiner.int8.onnx", 6),
            Item("tokens.txt", "$PK/tokens.txt", 1),
            Item("silero_vad.onnx", "$GH/asr-models/silero_vad.onnx", 1),
        ),
    )

    val voices = Group(
        "voices", "Speaker labels",
        "Tells voices apart, live and in files.",
        required = false,
        items = listOf(
            Item(TITANET, "$GH/speaker-recongition-models/$TITANET", 38),
            // Pyannote 3.0 segmentation, packaged for sherpa-onnx.
            Item("segmentation.onnx", "$HF/csukuangfj/sherpa-onnx-pyannote-segmentation-3-0/resolve/main/model.onnx", 6),
        ),
    )

    /**
     * Order matters: download's default walks this list, so speech is fetched before voices.
     */
    val groups: List<Group> = listOf(speech, voices)

    /**
     * All items of every group, so totalMb here is 640 + 44 = 684.
     */
    val items: List<Item> = groups.flatMap { it.items }

    /** Everything, for the "get everything" choice. */
    val totalMb: Int = items.sumOf { it.approxMb }

    /**
     * Creates the folder on every call; if it already exists, mkdirs just returns false, which is
     * ignored.
     */
    fun dir(base: File) = File(base, "models").apply { mkdirs() }
    fun file(base: File, name: String) = File(dir(base), name)

    /**
     * A leftover ".part" marks an unfinished download, so the item is not counted even if a
     * complete-looking file is there.
     */
    private fun have(base: File, it: Item): Boolean {
        val f = File(dir(base), it.name)
        return f.exists() && f.length() > 0 && !File(dir(base), it.name + ".part").exists()
    }

    /**
     * Each item is checked in turn, and the check stops at the first one that is missing.
     */
    fun installed(base: File, group: Group): Boolean = group.items.all { have(base, it) }

    /** Speech to text is the one thing the whole app waits on. */
    fun ready(base: File): Boolean = installed(base, speech)
    /**
     * Only the voices group, so speech may be ready while this is still false.
     */
    fun speakersReady(base: File): Boolean = installed(base, voices)

    /** What is on disk right now. Partials count while they are being written. */
    fun usedMb(base: File): Int =
        ((dir(base).listFiles()?.sumOf { it.length() } ?: 0L) / (1024L * 1024L)).toInt()

    /** Takes one of the groups off the phone again without touching anything else. */
    fun delete(base: File, group: Group) {
        // Removes both the finished file and any partial; a file that is not there is skipped, and
        // the models folder itself stays.
        group.items.forEach {
            File(dir(base), it.name).delete()
            File(dir(base), it.name + ".part").delete()
        }
    }

    /**
     * Fetches whatever is missing, resuming partials, following up to six redirects by hand so each
     * hop gets the Range header. [progress] reports the megabytes done, the total megabytes and the
     * name of the file being fetched.
     */
    fun download(
        base: File,
        progress: (doneMb: Double, totalMb: Int, current: String) -> Unit,
        cancelled: () -> Boolean,
        which: List<Group> = groups,
    ) {
        // Size of only the chosen groups, passed unchanged as the second value of every progress
        // call.
        val total = which.sumOf { it.mb }
        val wanted = which.flatMap { it.items }
        var doneMb = 0.0
        wanted.forEach {
            val target = file(base, it.name)
            // Same test as have, so an item that is already done still adds its approximate size
            // to the progress.
            if (target.exists() && target.length() > 0 && !File(dir(base), it.name + ".part").exists()) {
                doneMb += it.approxMb; return@forEach
            }
            val part = File(dir(base), it.name + ".part")
            var url = URL(it.url)
            // Resume offset: the byte count of any earlier partial, or 0 to start fresh.
            var existing = if (part.exists()) part.length() else 0L

            var redirects = 0
            // Repeats for redirects and for the restart after a 416 until the file is saved or an
            // error is thrown.
            while (true) {
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    // Sent on every attempt, including each redirect hop, so resuming still works
                    // after a redirect.
                    if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
                }
                val code = conn.responseCode
                when {
                    // The counter allows six hops; a seventh 3xx goes to the else branch and
                    // fails. The Location value is resolved against the current URL, so relative
                    // targets work.
                    code in 300..399 && redirects++ < 6 -> {
                        url = URL(url, conn.getHeaderField("Location")); conn.disconnect()
                    }
                    // The requested range is past the end: drop the partial and start over.
                    code == 416 -> { part.delete(); conn.disconnect(); existing = 0 }
                    code == 200 || code == 206 -> {
                        // A 200 is the full body even though a range was asked for, so writing
                        // starts again at byte 0.
                        if (code == 200) existing = 0L
                        var written = existing
                        var lastTicked = 0L
                        RandomAccessFile(part, "rw").use { out ->
                            out.setLength(existing); out.seek(existing)
                            conn.inputStream.use { inp ->
                                val buf = ByteArray(65536)
                                var n: Int
                                while (true) {
                                    // Stopping leaves the .part file in place, so a later call
                                    // resumes from it.
                                    if (cancelled()) throw InterruptedException("Download stopped")
                                    n = inp.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n); written += n
                                    // Reports at most about once per MiB; the value adds this
                                    // file's real bytes to the approximate sizes of the files
                                    // already finished.
                                    if (written - lastTicked > 1024L * 1024L) {
                                        progress(doneMb + written / (1024.0 * 1024.0), total, it.name)
                                        lastTicked = written
                                    }
                                }
                            }
                        }
                        conn.disconnect()
                        // Removing the ".part" name through this rename is what makes have count
                        // the item as present.
                        if (!part.renameTo(target)) error("${it.name}: could not be saved")
                        doneMb += it.approxMb
                        progress(doneMb, total, it.name)
                        break
                    }
                    else -> { conn.disconnect(); error("${it.name}: the download answered $code") }
                }
            }
        }
    }
}
