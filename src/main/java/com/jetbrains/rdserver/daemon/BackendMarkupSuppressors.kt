package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/** Holds back the markup sent to a client while any lifetime given to [suppress] is alive. */
class BackendMarkupSuppressor {
  private val reasons = CopyOnWriteArrayList<String>()
  val isSuppressed: Boolean get() = reasons.isNotEmpty()

  fun suppress(lifetime: Lifetime, reason: String) {
    lifetime.bracketIfAlive({ reasons.add(reason) }, { reasons.remove(reason) })
  }
}

/** The markup suppressors of a client's app session. */
class BackendMarkupSuppressors {
  val globalSuppressor = BackendMarkupSuppressor()

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupSuppressors = session.service()
  }
}
