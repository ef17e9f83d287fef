// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe.undo

import com.intellij.openapi.command.UndoConfirmationPolicy
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.UndoableActionType
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

/**
 * An undo manager with in-memory stacks of commands, all files together. The actions of a command go into the
 * current command merger; a command of another (or no) group id flushes it onto the undo stack first.
 */
abstract class RdAbstractUndoManager(val project: Project) : UndoManager() {
  private class Command(val groupId: Any?, val actions: MutableList<UndoableAction> = ArrayList())

  private val spy: UndoSpy by lazy { createUndoSpy() }
  private val undoStack = ArrayList<Command>()
  private val redoStack = ArrayList<Command>()
  private val running = ArrayList<UndoableAction>()
  private var merger: Command? = null

  override var isUndoInProgress = false
  override var isRedoInProgress = false

  abstract fun createUndoSpy(): UndoSpy
  open fun canUseOriginator(): Boolean = true

  override fun commandStarted(project: Project?, policy: UndoConfirmationPolicy) = spy.commandStarted(project, policy)

  override fun undoableActionPerformed(action: UndoableAction) {
    running.add(action)
    spy.undoableActionAdded(project, action, if (action.isGlobal) UndoableActionType.GLOBAL else UndoableActionType.NON_GLOBAL)
  }

  override fun commandFinished(project: Project?, name: String?, groupId: Any?, isTransparent: Boolean) {
    spy.commandFinished(project, name, groupId, isTransparent)
    if (running.isEmpty()) return
    if (merger.let { it != null && (groupId == null || it.groupId != groupId) }) flushCurrentCommandMerger()
    (merger ?: Command(groupId).also { merger = it }).actions.addAll(running)
    running.clear()
    redoStack.clear()
  }

  fun flushCurrentCommandMerger() {
    merger?.let { undoStack.add(it); spy.commandMergerFlushed(project) }
    merger = null
  }

  /** The commands on the undo (with the merger) or the redo stack that touch [docRef]; all of them for null. */
  fun getStackSize(docRef: DocumentReference?, isUndo: Boolean): Int {
    val stack = if (isUndo) undoStack + listOfNotNull(merger) else redoStack
    return stack.count { command -> docRef == null || command.actions.any { it.affectedDocuments?.contains(docRef) == true } }
  }

  fun isUndoRedoAvailable(fileEditor: FileEditor?, isUndo: Boolean): Boolean = getStackSize(null, isUndo) > 0

  fun undoOrRedo(fileEditor: FileEditor?, isUndo: Boolean) {
    flushCurrentCommandMerger()
    val command = (if (isUndo) undoStack else redoStack).removeLastOrNull() ?: return
    if (isUndo) isUndoInProgress = true else isRedoInProgress = true
    try {
      if (isUndo) command.actions.asReversed().forEach { it.undo() } else command.actions.forEach { it.redo() }
    } finally {
      isUndoInProgress = false
      isRedoInProgress = false
    }
    (if (isUndo) redoStack else undoStack).add(command)
    spy.undoRedoPerformed(project, fileEditor, isUndo)
  }

  fun clearStacks(fileEditor: FileEditor?) {
    undoStack.clear()
    redoStack.clear()
    merger = null
  }

  fun dumpState(fileEditor: FileEditor?, reason: String): String =
    "$reason: undo ${undoStack.size + (if (merger != null) 1 else 0)}, redo ${redoStack.size}"
}
