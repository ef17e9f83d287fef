// Replacement of the rd framework (small, working, written from its callers; see README).
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred

/** The answer of a call: set once, awaited by the caller. */
class RdTask<T> {
  internal val result = CompletableDeferred<T>()
  fun set(value: T) { result.complete(value) }
  fun setError(error: Throwable) { result.completeExceptionally(error) }
  suspend fun await(): T = result.await()
}

/**
 * A call endpoint. No wire: both sides live in one process, so [startSuspending] runs the handler
 * that the other side [set] on it and returns its answer.
 */
class RdCall<TReq, TRes> {
  private var handler: (suspend (Lifetime, TReq) -> TRes)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = { lifetime, request -> handler(lifetime, request).await() }
  }

  fun setSuspend(handler: suspend (Lifetime, TReq) -> TRes) {
    this.handler = handler
  }

  suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val call = handler ?: error("No handler is set on this call")
    val nested = LifetimeDefinition(lifetime)
    try {
      return call(nested, request)
    } finally {
      nested.terminate()
    }
  }
}
