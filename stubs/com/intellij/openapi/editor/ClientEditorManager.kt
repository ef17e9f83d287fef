// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.util.Key

/** Which client an editor is open for: the host puts it into the editor's user data when it opens it. */
object ClientEditorManager {
  @JvmField val CLIENT_ID: Key<ClientId> = Key.create("ClientEditorManager.clientId")

  @JvmStatic fun getClientId(editor: Editor): ClientId? = editor.getUserData(CLIENT_ID)
}
