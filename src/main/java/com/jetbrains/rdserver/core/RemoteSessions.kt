package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.Solution
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app session of a remote client, connected over [protocol]. */
open class RemoteAppSessionImpl(
  clientId: ClientId,
  type: ClientType,
  name: String,
  val protocol: Protocol,
) : ClientAppSessionImpl(clientId, type, name)

/** A remote client's session in [project]; [solution] is the project's model on the client's protocol. */
open class RemoteProjectSessionImpl(
  project: Project,
  appSession: RemoteAppSessionImpl,
  val solution: Solution,
) : ClientProjectSessionImpl(project, appSession) {
  /** Creates the session's registered services now, in [scope], rather than on first use. */
  fun preloadServices(scope: CoroutineScope) {
    for (type in registeredServiceTypes) scope.launch { getService(type) }
  }
}

val ClientAppSession.protocol: Protocol get() = (this as RemoteAppSessionImpl).protocol

val ClientProjectSession.protocolModel: Solution get() = (this as RemoteProjectSessionImpl).solution
