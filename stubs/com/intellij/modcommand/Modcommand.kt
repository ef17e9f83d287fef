// Stand-in for the host platform (plain; see README).
package com.intellij.modcommand

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Where a command is executed. */
class ActionContext(val project: Project, val offset: Int = 0)

/** A change an action asks for, executed by the host's [ModCommandExecutor]. */
sealed interface ModCommand {
  companion object {
    @JvmStatic fun error(message: String): ModCommand = ModDisplayMessage(message, ModDisplayMessage.MessageKind.ERROR)
  }
}

data class ModCompositeCommand(val commands: List<ModCommand>) : ModCommand
/**
 * The actions are plain strings in this stub, while the platform's version holds actions that can
 * be run.
 */
data class ModChooseAction(val title: String, val actions: List<String>) : ModCommand
data class ModCopyToClipboard(val content: String) : ModCommand
data class ModOpenUrl(val url: String) : ModCommand
data class ModCreateFile(val path: String, val text: String) : ModCommand
data class ModDeleteFile(val path: String) : ModCommand
data class ModMoveFile(val path: String, val target: String) : ModCommand
data class ModDisplayMessage(val messageText: String, val kind: MessageKind) : ModCommand {
  enum class MessageKind { INFORMATION, ERROR }
}
data class ModHighlight(val path: String, val startOffset: Int, val endOffset: Int) : ModCommand
data class ModNavigate(val path: String, val caret: Int) : ModCommand
data class ModShowConflicts(val conflicts: List<String>) : ModCommand
data class ModEditOptions<T>(val title: String, val options: T) : ModCommand
object ModNothing : ModCommand { override fun toString() = "ModNothing" }
data class ModStartRename(val path: String, val offset: Int) : ModCommand
data class ModStartTemplate(val path: String, val fields: List<String>) : ModCommand
data class ModUpdateFileText(val path: String, val oldText: String, val newText: String) : ModCommand
data class ModUpdateSystemOptions(val options: Map<String, Any?>) : ModCommand
data class ModUpdateReferences(val path: String, val oldText: String) : ModCommand

interface ModCommandExecutor {
  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)
  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  interface BatchExecutionResult
  /**
   * Only two outcomes exist in this stub; the platform's enum also has outcomes for interactive,
   * conflicting and aborted commands.
   */
  enum class Result : BatchExecutionResult { SUCCESS, NOTHING }
}
