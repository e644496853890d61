/*
 * Jobs keeps an in-memory table of background transcription jobs keyed by a random hex id. create
 * writes the request body to a file, registers the Job and hands run to the executor. run loads
 * the engine, transcribes with a progress callback and a cancel check, stores the result as JSON
 * and deletes the spooled file on every path. Job fields are volatile because the worker thread
 * writes them while get and json read them from other threads. prune runs at the start of each
 * create and drops finished jobs older than two hours.
 */
package com.dorvavo.zumiscribe.local.bridge

import com.dorvavo.zumiscribe.local.net.Json
import com.dorvavo.zumiscribe.local.net.Request
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class Jobs(
    private val dir: File,
    private val backend: Backend,
    private val executor: ExecutorService,
    /** Called with true when a job starts running and with false when it ends. */
    private val onActive: (Boolean) -> Unit = {},
) {
    class Job(val id: String, val file: File, val diarize: Boolean, val name: String) {
        @Volatile var status = "working"
        @Volatile var stage = "Waiting"
        @Volatile var progress = 0.0
        @Volatile var cancelled = false
        @Volatile var result: String? = null
        @Volatile var error: String? = null
        val createdAt = System.currentTimeMillis()
    }

    private val jobs = ConcurrentHashMap<String, Job>()
    private val random = SecureRandom()

    /** Spools the request body to disk, queues the job, and returns it. */
    fun create(req: Request, diarize: Boolean, name: String): Job {
        prune()
        dir.mkdirs()
        // Eight random bytes, each formatted as two hex digits, give a 16-character lowercase id;
        // the byte 0x0a, for example, becomes "0a".
        val id = ByteArray(8).also { random.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val file = File(dir, "$id.bin")
        try {
            FileOutputStream(file).use { out -> req.copyBodyTo(out) }
        } catch (e: Exception) {
            // If the copy fails, the partial file is removed and the exception propagates, so no
            // job is registered or queued.
            file.delete()
            throw e
        }
        val job = Job(id, file, diarize, name)
        // The job is stored before it is queued, so get finds it even if the worker finishes at
        // once.
        jobs[id] = job
        executor.execute { run(job) }
        return job
    }

    private fun run(job: Job) {
        if (job.cancelled) {
            job.file.delete() // cancelled before it ever started
            return
        }
        onActive(true)
        try {
            job.stage = "Loading the models"
            backend.loadEngine()
            val result = backend.transcribeFile(
                job.file, job.diarize,
                { stage, progress ->
                    job.stage = stage
                    // Progress reported outside the range is clamped; for example, 1.2 is stored
                    // as 1.0.
                    job.progress = progress.coerceIn(0.0, 1.0)
                },
                { job.cancelled },
            )
            // A job cancelled mid-transcription stores no result, and the finally block still
            // deletes its file and reports it inactive.
            if (job.cancelled) return
            job.result = resultJson(result)
            job.progress = 1.0
            job.stage = "Done"
            job.status = "done"
        } catch (e: Exception) {
            // Exceptions without a message fall back to their toString text.
            job.error = e.message ?: e.toString()
            job.status = "error"
        } finally {
            job.file.delete()
            onActive(false)
        }
    }

    fun get(id: String): Job? = jobs[id]

    /** Removes the job and marks it cancelled. */
    fun cancel(id: String): Boolean {
        // Removing the job first makes a second cancel for the same id return false.
        val job = jobs.remove(id) ?: return false
        job.cancelled = true
        // Reported as ended immediately rather than waiting on the worker.
        if (job.status == "working") job.status = "error"
        return true
    }

    private fun prune() {
        // 2 * 60 * 60 * 1000 is 7,200,000 ms.
        val cutoff = System.currentTimeMillis() - 2 * 60 * 60 * 1000 // 2h
        for ((id, job) in jobs) {
            // Jobs still working are kept whatever their age, because their file is still in use.
            if (job.createdAt < cutoff && job.status != "working") {
                jobs.remove(id)
                job.file.delete()
            }
        }
    }

    // The object is built by hand, and Locale.ROOT keeps the decimal point a dot; a progress of
    // 0.5 is written as "0.500".
    fun json(job: Job): String {
        val out = StringBuilder()
        out.append("{\"id\":").append(Json.str(job.id))
            .append(",\"status\":").append(Json.str(job.status))
            .append(",\"stage\":").append(Json.str(job.stage))
            .append(",\"progress\":").append("%.3f".format(Locale.ROOT, job.progress))
            .append(",\"has_partial\":false")
        job.error?.let { out.append(",\"error\":").append(Json.str(it)) }
        // The result is appended unquoted because it is already JSON from resultJson.
        job.result?.let { out.append(",\"result\":").append(it) }
        return out.append('}').toString()
    }

    private fun resultJson(r: FileResult): String {
        // The labels are numbers and sort as numbers, so "2" comes before "10".
        val speakers = r.lines.map { it.speaker }.distinct().sortedBy { it.toInt() }
        val lines = r.lines.joinToString(",") { line ->
            "{\"speaker\":${Json.str(line.speaker)},\"text\":${Json.str(line.text)}," +
                "\"start\":${"%.2f".format(Locale.ROOT, line.start)}," +
                "\"end\":${"%.2f".format(Locale.ROOT, line.end)}}"
        }
        // The duration and each line's start and end are written with two decimals.
        return "{\"duration\":${"%.2f".format(Locale.ROOT, r.duration)}," +
            "\"lines\":[$lines]," +
            "\"speakers\":[${speakers.joinToString(",") { Json.str(it) }}]}"
    }
}
