// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

/** Undo or redo in a file editor; the stack sizes the client expects after it, index 0 for the editor, then one per file of [fileIds]. */
class RdUndoRedoRequest(
  projectId: RdProjectId,
  val fileEditorId: RdFileEditorId?,
  val isUndo: Boolean,
  val fileIds: List<RdFileId>,
  val undoStackSizes: List<Int>,
  val redoStackSizes: List<Int>,
) : RdAbstractUndoRequest(projectId)
