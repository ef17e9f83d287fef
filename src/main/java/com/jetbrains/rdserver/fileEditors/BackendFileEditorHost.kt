package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdFileEditorId
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap

@ApiStatus.Internal
fun getClientIdByFileEditor(editor: FileEditor): ClientId = ClientFileEditorManager.getClientId(editor) ?: ClientId.localId

/** The file editors of a client's project session, by their id on the client, while their synchronizers live. */
class BackendFileEditorHost(val session: ClientProjectSession) {
  private val editors = ConcurrentHashMap<RdFileEditorId, FileEditor>()

  fun getEditor(id: RdFileEditorId): FileEditor? = editors[id]

  companion object {
    private val SYNCHRONIZER = Key.create<BackendFileEditorSynchronizer>("BackendFileEditorSynchronizer")

    fun getInstance(session: ClientProjectSession): BackendFileEditorHost = session.service()

    /** Sets [synchronizer] on [editor] in its session's host until the synchronizer's lifetime ends. */
    fun setSynchronizer(editor: FileEditor, synchronizer: BackendFileEditorSynchronizer) {
      val editors = getInstance(synchronizer.session).editors
      editor.putUserData(SYNCHRONIZER, synchronizer)
      editors[synchronizer.id] = editor
      synchronizer.lifetime.onTermination { editors.remove(synchronizer.id, editor); editor.putUserData(SYNCHRONIZER, null) }
    }
  }
}
