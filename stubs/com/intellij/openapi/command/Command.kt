// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.command

import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.project.Project

enum class UndoConfirmationPolicy { DEFAULT, REQUEST_CONFIRMATION, DO_NOT_REQUEST_CONFIRMATION }

/** Runs commands: the project's undo manager hears each one start and finish. */
class CommandProcessor {
  @Volatile var currentCommandName: String? = null
    private set
  @Volatile var isUndoTransparentActionInProgress: Boolean = false
    private set

  /**
   * A nested call starts its own command here and clears the name when done; the platform runs a
   * nested command inside the outer one.
   */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    val undoManager = project?.let { UndoManager.getInstance(it) }
    currentCommandName = name
    try {
      undoManager?.commandStarted(project, UndoConfirmationPolicy.DEFAULT)
      command.run()
    } finally {
      undoManager?.commandFinished(project, name, groupId, isUndoTransparentActionInProgress)
      currentCommandName = null
    }
  }

  companion object {
    private val instance = CommandProcessor()
    @JvmStatic fun getInstance(): CommandProcessor = instance
  }
}
