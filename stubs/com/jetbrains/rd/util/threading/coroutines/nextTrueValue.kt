// Replacement of the rd framework (small, working, written from its callers; see README).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CompletableDeferred

/** Suspends until the source gives `true` (at once when a property already holds it). */
suspend fun ISource<Boolean>.nextTrueValue(): Boolean {
  val result = CompletableDeferred<Boolean>()
  val lifetime = LifetimeDefinition()
  try {
    advise(lifetime) { if (it) result.complete(true) }
    return result.await()
  } finally {
    lifetime.terminate()
  }
}
