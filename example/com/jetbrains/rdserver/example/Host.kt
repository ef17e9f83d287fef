// The example host: does the IDE's part and no more (see README). Shared set-up of every job.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

/** The application, a project, the owner's session and a remote controller's session, made once. */
object Host {
  val application: Application = Application().also { ApplicationManager.setApplication(it) }
  val project = Project("example", System.getProperty("java.io.tmpdir"))
  val lifetime = LifetimeDefinition()

  val ownerSession = ClientAppSessionImpl(ClientId.localId, ClientType.OWNER, "owner").also { ClientSessionsManager.addSession(it) }
  val ownerProjectSession = ClientProjectSessionImpl(project, ownerSession).also { ClientSessionsManager.addSession(it) }

  val controllerSession = remoteSession("controller", ClientType.CONTROLLER)
  val controllerProjectSession = projectSession(controllerSession)

  /** A remote client's app session, registered with the sessions manager. */
  fun remoteSession(name: String, type: ClientType = ClientType.GUEST): RemoteAppSessionImpl =
    RemoteAppSessionImpl(ClientId(name), type, name, Protocol(name)).also { ClientSessionsManager.addSession(it) }

  fun projectSession(appSession: RemoteAppSessionImpl): RemoteProjectSessionImpl =
    RemoteProjectSessionImpl(project, appSession, Solution()).also { ClientSessionsManager.addSession(it) }
}
