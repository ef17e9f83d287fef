package com.jetbrains.rdserver.startup

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.negotiation.ConnectionState
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress

/** Connects [project] to remote clients and starts their sessions; the IDE hands in the session listener and how its user answers. */
class RemoteSessionService(project: Project, listener: RemoteClientSessionListener, askUser: ((ClientInfo) -> ConnectionState)? = null) {
  /** The connections' and sessions' lifetime. */
  val lifetime = LifetimeDefinition()
  private val connectionManager = ConnectionManager(lifetime, CoroutineState(project, listener, askUser))

  suspend fun connect(address: InetSocketAddress) = coroutineScope { ConnectCoroutine(connectionManager, address)(this) }
}
