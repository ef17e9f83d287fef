/*
 * Checks which commands RemoteModCommandExecutor refuses, by running each one under a client id,
 * either interactively or in batch, and reading the single command the executor records. A refusal
 * is an error ModDisplayMessage in place of the command. Interactively, a guest is refused option
 * updates and edit-option dialogs but not navigation, and the host gets each command back as
 * given. In batch, only option updates are refused, and that also holds for one nested in a
 * composite.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModUpdateSystemOptions
import com.jetbrains.rdserver.example.Host
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteModCommandExecutorTest {
  private val executor = RemoteModCommandExecutor()
  private val context = ActionContext(Host.project)
  private val guest = Host.remoteSession("commands-guest")
  private val options = ModUpdateSystemOptions(mapOf("tabs" to 2))
  private val navigate = ModNavigate("Main.kt", 3)
  private val editOptions = ModEditOptions("Options", "tabs")

  /**
   * The executed list is cleared first, so single() sees only what this call recorded, and it
   * throws if the executor recorded none or several. withClientId puts the previous id back
   * afterwards, so the runs do not affect each other.
   */
  private fun run(clientId: ClientId, batch: Boolean, command: ModCommand): ModCommand {
    executor.executed.clear()
    ClientId.withClientId(clientId) {
      if (batch) executor.executeInBatch(context, command) else executor.executeInteractively(context, command, null)
    }
    return executor.executed.single()
  }

  /**
   * An error message in place of the command counts as a refusal; a command passed through
   * unchanged, or any other message, does not.
   */
  private val ModCommand.refused get() = this is ModDisplayMessage && kind == ModDisplayMessage.MessageKind.ERROR

  @Test
  fun `a guest may not change options or open dialogs, the host may`() {
    assertEquals(listOf(true, false, true), listOf(options, navigate, editOptions).map { run(guest.clientId, false, it).refused })
    assertEquals(listOf(options, navigate, editOptions), listOf(options, navigate, editOptions).map { run(ClientId.localId, false, it) })
  }

  @Test
  fun `in batch only option updates are refused, also inside a composite`() {
    assertEquals(listOf(true, false, false), listOf(options, navigate, editOptions).map { run(guest.clientId, true, it).refused })
    assertEquals(true, run(guest.clientId, true, ModCompositeCommand(listOf(navigate, options))).refused)
  }
}
