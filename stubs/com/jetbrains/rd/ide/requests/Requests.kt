// Stand-in for the host platform (plain; see README): the patch engine between a client's requests and the changes sent back.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdPatchItem
import kotlinx.coroutines.CompletableDeferred

/** Where changes are pushed. */
class ChangeScope(private val sink: (RdPatchItem) -> Unit) {
  fun pushChange(item: RdPatchItem) = sink(item)
}

/** An open session: an accumulating one keeps its changes until it is closed. */
class RdPatchSession(val details: String, accumulate: Boolean, send: (RdPatchItem) -> Unit) {
  internal val items = ArrayList<RdPatchItem>()
  internal val completed = CompletableDeferred<Unit>()
  val changeScope = ChangeScope { if (accumulate) items.add(it) else send(it) }
  suspend fun awaitCompleted() = completed.await()
}

class RdPatchToken(val session: RdPatchSession)

/** One per client: [requests] is what the client asks, [sent] what reached it. */
class RdPatchEngine {
  val requests = RdCall<Any, Unit>()
  val sent = java.util.concurrent.CopyOnWriteArrayList<RdPatchItem>()
  private val direct = ChangeScope { sent.add(it) }

  @Volatile var currentSession: RdPatchSession? = null
    private set
  val currentChangeScope: ChangeScope get() = currentSession?.changeScope ?: direct

  fun openAccumulatingSession(accumulate: Boolean, details: String, session: ClientAppSession): RdPatchToken =
    RdPatchToken(RdPatchSession(details, accumulate) { sent.add(it) }.also { currentSession = it })

  fun closeCurrentSession(details: String) {
    val session = currentSession ?: return
    currentSession = null
    sent.addAll(session.items)
    session.completed.complete(Unit)
  }
}
