package com.jetbrains.rdserver.protocol

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl

/** Hands each client's protocol model to the protocol listeners the IDE registers, once that client may get messages. */
class PerClientProtocolExtListenerManager {
  fun startDeliveringMessages(projectSession: RemoteProjectSessionImpl, solution: Solution) {
    EP_NAME.extensionList.forEach { it.solutionCreated(projectSession, solution) }
  }

  companion object {
    val EP_NAME = ExtensionPointName<PerClientProtocolExtListener>("com.jetbrains.rdserver.perClientProtocolExtListener")
  }
}

fun interface PerClientProtocolExtListener {
  fun solutionCreated(projectSession: RemoteProjectSessionImpl, solution: Solution)
}
