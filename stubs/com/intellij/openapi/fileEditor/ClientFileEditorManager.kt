// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

/** Which client a file editor was opened for; the host assigns it when it opens one. */
object ClientFileEditorManager {
  private val CLIENT_ID = Key.create<ClientId>("ClientFileEditorManager.ClientId")

  @JvmStatic fun getClientId(editor: FileEditor): ClientId? = editor.getUserData(CLIENT_ID)
  @JvmStatic fun assignClientId(editor: FileEditor, clientId: ClientId?) = editor.putUserData(CLIENT_ID, clientId)
}
