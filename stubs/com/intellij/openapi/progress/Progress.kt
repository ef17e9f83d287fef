// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.progress

object Cancellation {
  private val nonCancelable = ThreadLocal<Boolean>()

  @JvmStatic fun isInNonCancelableSection(): Boolean = nonCancelable.get() == true

  /** Marks the current thread as not cancellable until the token is closed. */
  @JvmStatic fun withNonCancelableSection(): AutoCloseable {
    val old = nonCancelable.get()
    nonCancelable.set(true)
    return AutoCloseable { nonCancelable.set(old) }
  }
}
