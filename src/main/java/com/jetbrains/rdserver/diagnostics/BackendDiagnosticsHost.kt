package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rdserver.core.protocol

/** The host's side of a client's diagnostics model; a service of each client's session. */
class BackendDiagnosticsHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }

  /** Asks the client for its log: the request it transmits the log under, or null when it sends none. */
  suspend fun getLog(): FileTransmissionRequest? = session.protocol.diagnosticsModel.getLog.startSuspending(Unit)
}
