// Stand-in for the host platform (plain; see README): client sessions, one app session per client,
// its project sessions, each with its own service registry, kept by ClientSessionsManager.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project

enum class ClientType { OWNER, CONTROLLER, GUEST }

enum class ClientKind {
  LOCAL, REMOTE, CONTROLLER, GUEST, OWNER, ALL;

  fun matches(type: ClientType): Boolean = when (this) {
    LOCAL, OWNER -> type == ClientType.OWNER
    REMOTE -> type != ClientType.OWNER
    CONTROLLER -> type == ClientType.CONTROLLER
    GUEST -> type == ClientType.GUEST
    ALL -> true
  }
}

interface ClientSession {
  val clientId: ClientId
  val type: ClientType
  val name: String
  val isOwner: Boolean get() = type == ClientType.OWNER
  val isController: Boolean get() = type == ClientType.CONTROLLER
  val isGuest: Boolean get() = type == ClientType.GUEST
  val isRemote: Boolean get() = type != ClientType.OWNER
  val isLocal: Boolean get() = !isRemote
}

abstract class ClientAppSession : ComponentManager(), ClientSession {
  abstract val projectSessions: List<ClientProjectSession>
}

abstract class ClientProjectSession : ComponentManager(), ClientSession {
  abstract val project: Project
  abstract val appSession: ClientAppSession
  override val clientId: ClientId get() = appSession.clientId
  override val type: ClientType get() = appSession.type
  override val name: String get() = appSession.name
}

open class ClientAppSessionImpl(
  override val clientId: ClientId,
  override val type: ClientType,
  override val name: String,
) : ClientAppSession() {
  override val projectSessions: List<ClientProjectSession>
    get() = ClientSessionsManager.projectSessions.filter { it.appSession === this }
  override fun toString() = "ClientAppSession($name, $clientId, $type)"
}

open class ClientProjectSessionImpl(
  override val project: Project,
  override val appSession: ClientAppSession,
) : ClientProjectSession() {
  override fun toString() = "ClientProjectSession(${appSession.name}, $project)"
}

object ClientSessionsManager {
  private val appSessions = java.util.concurrent.CopyOnWriteArrayList<ClientAppSession>()
  internal val projectSessions = java.util.concurrent.CopyOnWriteArrayList<ClientProjectSession>()

  /** The host registers each session it opens. */
  @JvmStatic fun addSession(session: ClientAppSession) { appSessions.add(session) }
  @JvmStatic fun addSession(session: ClientProjectSession) { projectSessions.add(session) }
  /**
   * The session leaves both lists without being disposed, and neither are its services; the
   * platform disposes a session when it ends.
   */
  @JvmStatic fun removeSession(session: ClientSession) { appSessions.remove(session); projectSessions.remove(session) }

  @JvmStatic fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? = appSessions.firstOrNull { it.clientId == clientId }
  @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = appSessions.filter { kind.matches(it.type) }
  @JvmStatic fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
    projectSessions.firstOrNull { it.project === project && it.clientId == clientId }
  @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    projectSessions.filter { it.project === project && kind.matches(it.type) }
}

/** The session of the current client id (the owner's when none is set). */
val Application.currentSession: ClientAppSession
  get() = ClientSessionsManager.getAppSession(ClientId.current) ?: error("No session for ${ClientId.current}")

val Project.currentSession: ClientProjectSession
  get() = ClientSessionsManager.getProjectSession(this, ClientId.current) ?: error("No session for ${ClientId.current} in $this")
