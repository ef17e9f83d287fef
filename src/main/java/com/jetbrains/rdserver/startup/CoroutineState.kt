package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.n.m
import com.intellij.platform.split.connection.n.n.D.j
import com.intellij.platform.split.connection.n.x
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.negotiation.ConnectionState
import com.jetbrains.rdserver.negotiation.WireNegotiator
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture

/**
 * Negotiates each connecting client's wires and starts the accepted client's session in [project].
 * [askUser] is how the host user answers a client; without it every client is accepted.
 */
class CoroutineState(
  private val project: Project,
  private val listener: RemoteClientSessionListener,
  private val askUser: ((ClientInfo) -> ConnectionState)? = null,
  private val allowGuest: Boolean = false,
) {
  private val negotiators = HashMap<String, WireNegotiator>()
  private val listenerManager = PerClientProtocolExtListenerManager()

  /** Hands [wire] to its client's running negotiator, or to a new one. */
  fun acceptWire(wire: m, clientInfo: ClientInfo): CompletableFuture<x> =
    synchronized(negotiators) { negotiators.getOrPut(clientInfo.clientId()) { WireNegotiator(this, clientInfo, allowGuest) } }
      .acceptWire(wire, clientInfo)

  /** Completes [future] once: with the host user's answer, on the EDT, when there is one to ask; else accepted. */
  fun askForConfirmationIfNeeded(clientId: String, clientInfo: ClientInfo, wire: m, future: CompletableFuture<ConnectionState>) {
    val ask = askUser
    if (ask == null) future.complete(ConnectionState.ACCEPTED_FOR_ONE)
    else application.invokeLater { future.complete(ask(clientInfo)) }
  }

  /** [negotiator] has ended: its client's next wire starts a new negotiation. */
  fun notifyHandler(negotiator: WireNegotiator) {
    synchronized(negotiators) { negotiators.remove(negotiator.clientId, negotiator) }
  }

  /** Starts the session of the client on [connection] once one of its wires is accepted; else closes it. */
  suspend fun startSession(lifetime: Lifetime, connection: j, scheduler: IScheduler, useEdt: Boolean) = coroutineScope {
    val result = AwaitResultCoroutine(connection)(this)
    val info = ClientInfo(result.clientId, result.hostName)
    val answer = acceptWire(connection.wire, info).await()
    if (answer != x.ACCEPTED) {
      logger.info("Client ${info.clientId()} from ${info.hostName()}: $answer")
      connection.close()
      return@coroutineScope
    }
    SaveAllDocumentsJob()()
    val sessionLifetime = lifetime.createNested()
    val protocol = Protocol(info.clientId(), if (useEdt) scheduler else null)
    val appSession = RemoteAppSessionImpl(ClientId(info.clientId()), ClientType.CONTROLLER, info.hostName(), protocol)
    val solution = Solution()
    val projectSession = RemoteProjectSessionImpl(project, appSession, solution)
    ClientSessionsManager.addSession(appSession)
    ClientSessionsManager.addSession(projectSession)
    sessionLifetime.onTermination {
      ClientSessionsManager.removeSession(projectSession)
      ClientSessionsManager.removeSession(appSession)
    }
    runRemoteSessionStarter(appSession, listenerManager, projectSession, solution, listener, sessionLifetime)
  }
}
