// Stand-in for Play services' Task and Tasks: a task is a future that a worker thread completes.
package com.google.android.gms.tasks

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class Task<T> internal constructor(internal val future: Future<T>)

object Tasks {
    private val workers = Executors.newCachedThreadPool { r -> Thread(r, "tasks").apply { isDaemon = true } }

    /** Runs [work] on a worker thread. */
    fun <T> call(work: () -> T): Task<T> = Task(workers.submit(Callable(work)))

    /** The task's result; throws ExecutionException when it failed, TimeoutException past [timeout]. */
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.future.get(timeout, unit)
}
