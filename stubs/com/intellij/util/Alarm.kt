// Stand-in for the host platform (plain; see README).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import javax.swing.Timer

/** Runs requests on the EDT after a delay, until its parent is disposed. */
open class Alarm(parentDisposable: Disposable) : Disposable {
  @Volatile var isDisposed = false
    private set

  init {
    Disposer.register(parentDisposable, this)
  }

  fun addRequest(request: () -> Unit, delayMillis: Int, modalityState: ModalityState?) {
    Timer(delayMillis) { if (!isDisposed) request() }.apply { isRepeats = false }.start()
  }

  override fun dispose() { isDisposed = true }
}
