// Stand-in for Anko's async helpers (org.jetbrains.anko: doAsync, AnkoAsyncContext), which no
// registry serves: a small working replacement holding only what the project's Kotlin files call.
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * The receiver of a task run by [doAsync]. It holds the object the task was started on weakly, so
 * a queued task does not keep it alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Runs [task] on [executorService] with this object as the context's reference. An exception
 * thrown by the task goes to [exceptionHandler] when one is given; otherwise it stays in the
 * returned future.
 */
fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = null,
        executorService: ExecutorService,
        task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            if (exceptionHandler == null) {
                throw thr
            }
            exceptionHandler(thr)
        }
    }
}
