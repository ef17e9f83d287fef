package com.jetbrains.rdserver.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdserver.vfs.bind

/** A document that the undo of a file editor touches, with its file's id on the client. */
data class BackendDocRef(val fileId: RdFileId?, val docRef: DocumentReference)

/** The documents of [editor] (its file's), none without an editor. */
internal fun getDocRefs(session: ClientAppSession, editor: FileEditor?): List<BackendDocRef> {
  val file = editor?.file ?: return emptyList()
  return listOf(BackendDocRef(file.bind(session), DocumentReference(file, FileDocumentManager.getInstance().getDocument(file))))
}
