// Stand-in for the host platform (plain; see README): an application whose invokeLater runs on the Swing EDT.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import javax.swing.SwingUtilities

open class Application : ComponentManager() {
  /**
   * Fixed to false in this stub; the platform reports true under its test framework.
   */
  open val isUnitTestMode: Boolean get() = false
  open val isHeadlessEnvironment: Boolean get() = java.awt.GraphicsEnvironment.isHeadless()
  val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()
  private val writeLock = Any()
  val messageBus: com.intellij.util.messages.MessageBus by lazy { com.intellij.util.messages.MessageBus() }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  /**
   * The modality state is ignored here; the platform holds the runnable until that modality allows
   * it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)
  fun invokeLater(runnable: Runnable, state: ModalityState, expired: () -> Boolean) = SwingUtilities.invokeLater { if (!expired()) runnable.run() }
  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  fun invokeAndWait(runnable: Runnable, state: ModalityState) = invokeAndWait(runnable)
  fun executeOnPooledThread(runnable: Runnable): java.util.concurrent.Future<*> = java.util.concurrent.ForkJoinPool.commonPool().submit(runnable)
  /**
   * No read lock is taken in this stub, unlike the platform.
   */
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()
  fun runReadAction(runnable: Runnable) = runnable.run()
  /**
   * Writes only exclude each other on one monitor; unlike the platform, readers are not blocked
   * and the calling thread is not checked.
   */
  fun <T> runWriteAction(computable: Computable<T>): T = synchronized(writeLock) { computable.compute() }
  fun runWriteAction(runnable: Runnable) = synchronized(writeLock) { runnable.run() }
  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private var application: Application? = null
  @JvmStatic fun getApplication(): Application = application ?: error("No application: the host sets it with setApplication")
  @JvmStatic fun setApplication(app: Application) { application = app }
}

class ModalityState private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmField val NON_MODAL = ModalityState("NON_MODAL")
    private val ANY = ModalityState("ANY")
    @JvmStatic fun any(): ModalityState = ANY
    @JvmStatic fun nonModal(): ModalityState = NON_MODAL
    @JvmStatic fun defaultModalityState(): ModalityState = NON_MODAL
    @JvmStatic fun current(): ModalityState = NON_MODAL
  }
}

fun ModalityState.asContextElement(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
