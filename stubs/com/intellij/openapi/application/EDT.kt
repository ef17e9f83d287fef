// Stand-in for the host platform (plain; see README): the EDT dispatcher and the read/write action helpers.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) {
  ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })
}

/**
 * Both this and readAction run the lambda in place with no lock, unlike the platform's versions.
 */
fun <T> writeIntentReadAction(action: () -> T): T = action()

suspend fun <T> readAction(action: () -> T): T = action()
