package com.jetbrains.rdserver.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service

/** What a client may do in a project: a project session service. */
class ClientPermissionManager(private val session: ClientProjectSession) {
  /** The owner and a controller may write files; a guest may not. */
  fun hasFileWriteAccess(): Boolean = !session.isGuest

  companion object {
    fun getInstance(session: ClientProjectSession): ClientPermissionManager = session.service()
  }
}
