package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.BeUiModel
import com.jetbrains.rd.ide.model.beUiModel
import com.jetbrains.rdserver.core.protocol

/** A client's session service: its popup and balloon model; what is shown there ends when it is disposed. */
class BackendPopupModelHost(session: ClientAppSession) : Disposable {
  val uiModel: BeUiModel = session.protocol.beUiModel

  override fun dispose() {}

  companion object {
    fun getInstance(session: ClientAppSession): BackendPopupModelHost = session.service()
  }
}
