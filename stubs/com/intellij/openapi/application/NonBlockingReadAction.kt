// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/** A read action run by [submit]'s executor unless expired; its result goes to the UI thread when asked. */
class NonBlockingReadAction<T> internal constructor(private val task: Callable<T>) {
  private var expired: () -> Boolean = { false }
  private var onUi: ((T) -> Unit)? = null

  fun expireWhen(condition: () -> Boolean) = apply { expired = condition }
  fun withDocumentsCommitted(project: Project) = this
  fun finishOnUiThread(modality: ModalityState, consumer: (T) -> Unit) = apply { onUi = consumer }

  fun submit(executor: Executor) = executor.execute {
    if (expired()) return@execute
    val result = ApplicationManager.getApplication().runReadAction(com.intellij.openapi.util.Computable { task.call() })
    onUi?.let { ApplicationManager.getApplication().invokeLater({ it(result) }, ModalityState.any(), expired) }
  }
}
