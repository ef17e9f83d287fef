// Stand-in for the host platform (plain; see README).
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModNothing
import com.intellij.openapi.editor.Editor

/** The host's executor. It applies nothing here: it keeps the commands it was given, in order. */
open class ModCommandExecutorImpl : ModCommandExecutor {
  val executed = java.util.concurrent.CopyOnWriteArrayList<ModCommand>()

  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    executed.add(command)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult {
    executed.add(command)
    return if (command == ModNothing) ModCommandExecutor.Result.NOTHING else ModCommandExecutor.Result.SUCCESS
  }
}
