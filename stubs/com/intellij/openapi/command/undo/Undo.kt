// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.command.undo

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** A document as the undo sees it: by its file, or by itself when it has none. */
data class DocumentReference(val file: VirtualFile?, val document: Document?)

interface UndoableAction {
  fun undo()
  fun redo()
  val affectedDocuments: Array<DocumentReference?>?
  val isGlobal: Boolean get() = false
}

/** The project's undo manager, a project service. */
abstract class UndoManager {
  abstract val isUndoInProgress: Boolean
  abstract val isRedoInProgress: Boolean
  abstract fun undoableActionPerformed(action: UndoableAction)
  abstract fun commandStarted(project: Project?, policy: UndoConfirmationPolicy)
  abstract fun commandFinished(project: Project?, name: String?, groupId: Any?, isTransparent: Boolean)

  companion object {
    @JvmStatic fun getInstance(project: Project): UndoManager = project.service()
  }
}
