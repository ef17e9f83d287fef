// Replacement of the rd framework (small, working, written from its callers; see README).
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time that ends once; what is attached to it runs at its end, last attached first. */
open class Lifetime internal constructor(private val parent: Lifetime?) {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true

  val isAlive: Boolean get() = alive

  /** Cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  init {
    parent?.onTermination { terminateInternal() }
  }

  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(actions) { if (alive) { actions.add(action); false } else true }
    if (runNow) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  /** Runs [opening] and, when this lifetime ends, [terminationAction]; nothing when already ended. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  internal fun terminateInternal(): Boolean {
    val toRun = synchronized(actions) {
      if (!alive) return false
      alive = false
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try { action() } catch (e: Throwable) { e.printStackTrace() }
    }
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime(null)

    /** Runs [block] with a lifetime nested in [Eternal] that ends when the block returns. */
    inline fun <T> using(block: (Lifetime) -> T): T = Eternal.using(block)
  }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime(parent) {
  val lifetime: Lifetime get() = this
  fun terminate(): Boolean = terminateInternal()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive
/** The same as the member, for callers that import it. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER") val Lifetime.isAlive: Boolean get() = this.isAlive

/** Runs [block] with a nested lifetime that ends when the block returns. */
inline fun <T> Lifetime.using(block: (Lifetime) -> T): T {
  val nested = createNested()
  try {
    return block(nested)
  } finally {
    nested.terminate()
  }
}
