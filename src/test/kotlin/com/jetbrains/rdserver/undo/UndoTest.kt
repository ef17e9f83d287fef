/*
 * Tests BackendUndoManager through requests that a client sends to its session's engine. Before
 * each test, the example .txt file is opened in an editor and "a" and "b" are typed as two
 * commands in different groups, so the undo stack holds 2 with nothing to redo. send runs one
 * request to completion and returns the items the engine pushed back while it ran. The tests check
 * the pushed stack sizes, the document text, the refusal of an unknown editor, how a flush ends
 * merging, and the descriptors the spy pushes to each client for every backend command.
 */
package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdDocGroupId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdIntGroupId
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchCmdDescriptorUpdate
import com.jetbrains.rd.ide.model.RdPatchUndoableActionUpdate
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdStringGroupId
import com.jetbrains.rd.ide.model.RdUndoFlushRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.exampleFile
import com.jetbrains.rdserver.example.openExampleEditor
import com.jetbrains.rdserver.example.registerUndoServices
import com.jetbrains.rdserver.example.typeCommand
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UndoTest {
  private val session = Host.controllerSession
  private val projectId = getOrCreateRdProjectId(Host.project)
  private val file = exampleFile(".txt")
  private lateinit var manager: BackendUndoManager
  private lateinit var editorId: RdFileEditorId

  @BeforeEach
  fun setUp() {
    registerUndoServices()
    manager = UndoManager.getInstance(Host.project) as BackendUndoManager
    // The manager comes from the shared Host.project, so stacks left by earlier tests would shift
    // every count checked here.
    manager.clearStacks(null)
    editorId = openExampleEditor(Host.controllerProjectSession, file).second.fileEditorId
    typeCommand(file, "a", "g1")
    typeCommand(file, "b", "g2")
    // Pushes caused by the setup typing are dropped, so send returns only the replies to its own
    // request.
    getEngine(session).sent.clear()
  }

  /**
   * Reading sent and then clearing it returns only this request's pushes and leaves the engine
   * empty for the next send.
   */
  private fun send(request: Any): List<Any> = getEngine(session).run {
    runBlocking { requests.startSuspending(request) }
    sent.toList().also { sent.clear() }
  }

  /**
   * The size lists hold the client's undo and redo sizes, the editor's first and then each listed
   * file's in order. The expected replies match them against the backend's sizes after the undo.
   */
  private fun undo(undoSizes: List<Int>, redoSizes: List<Int>, id: RdFileEditorId = editorId) =
    send(RdUndoRedoRequest(projectId, id, true, listOf(file.bind(session)), undoSizes, redoSizes))

  @Test
  fun `a client's undo undoes and pushes the stack sizes of the editor and of its file`() {
    // Undo 2 and redo 0 become 1 and 1 after one undo, which matches both entries sent, so the
    // editor item (null file) and the file item each carry 1 and 1.
    assertEquals(listOf(RdStackSizeItem(null, 1, 1), RdStackSizeItem(file.bind(session), 1, 1)), undo(listOf(1, 1), listOf(1, 1)))
    assertEquals("a", FileDocumentManager.getInstance().getDocument(file).text)
    // The redo request expects 2 and 0 afterwards and restores "ab".
    send(RdUndoRedoRequest(projectId, editorId, false, listOf(file.bind(session)), listOf(2, 2), listOf(0, 0)))
    assertEquals("ab", FileDocumentManager.getInstance().getDocument(file).text)
  }

  @Test
  fun `sizes other than the client's are pushed as -1 and the stacks are dropped only with the backend fallback`() {
    // The editor's sent undo size 5 does not match the backend's 1, so its item is expected as -1
    // and -1, while the file's sizes match and are pushed as they are.
    assertEquals(listOf(RdStackSizeItem(null, -1, -1), RdStackSizeItem(file.bind(session), 1, 1)), undo(listOf(5, 1), listOf(1, 1)))
    // Without the fallback the mismatch keeps the stacks, which hold one undo and one redo.
    assertEquals(2, manager.getStackSize(null, true) + manager.getStackSize(null, false))
    // The switch lives on a shared object, so the finally block turns it off again even when the
    // request fails, keeping other tests unaffected.
    UndoRemoteBehaviorService.backendFallbackEnabled = true
    try {
      undo(listOf(5, 1), listOf(1, 1))
    } finally {
      UndoRemoteBehaviorService.backendFallbackEnabled = false
    }
    // With the fallback on, the same mismatch is expected to clear both stacks.
    assertEquals(0, manager.getStackSize(null, true) + manager.getStackSize(null, false))
  }

  @Test
  fun `an unknown editor id is refused`() {
    // The request with id -7 must throw before anything is undone, which is why both commands are
    // still on the undo stack afterwards.
    assertThrows<IllegalArgumentException> { undo(listOf(1), listOf(1), RdFileEditorId(-7)) }
    assertEquals(2, manager.getStackSize(null, true))
  }

  @Test
  fun `a flush ends the merging of the current command`() {
    // "c" shares group g2 with the last command "b", so it merges and the stack stays at 2. After
    // the flush, "d" in g2 starts a new entry and the stack reaches 3.
    typeCommand(file, "c", "g2")
    assertEquals(2, manager.getStackSize(null, true))
    send(RdUndoFlushRequest(projectId))
    typeCommand(file, "d", "g2")
    assertEquals(3, manager.getStackSize(null, true))
  }

  @Test
  fun `the spy pushes each backend command to the clients with its group id`() {
    // A guest joins the project, and the undo services are registered again after it joins,
    // because the test expects both the controller and the guest to receive the spy's pushes.
    val guest = Host.remoteSession("spy-guest").also { Host.projectSession(it) }
    registerUndoServices()
    val document = FileDocumentManager.getInstance().getDocument(file)
    // The three group ids are a string, an Int and the document. The test expects them to arrive
    // as RdStringGroupId, RdIntGroupId and RdDocGroupId, the last one bound to that client's file.
    for (groupId in listOf<Any>("typing", 7, document)) typeCommand(file, "x", groupId)
    for (client in listOf(session, guest)) {
      // The first four descriptors belong to the first typed command: start, the undoable action
      // with its documents, the descriptor update, and finish.
      val descriptors = getEngine(client).sent.map { (it as RdCmdItem).descriptor }
      assertEquals(listOf(RdPatchCmdDescriptorStart::class, RdPatchUndoableActionUpdate::class, RdPatchCmdDescriptorUpdate::class, RdPatchCmdDescriptorFinish::class),
                   descriptors.take(4).map { it::class })
      assertEquals(listOf(file.bind(client)), (descriptors[1] as RdPatchUndoableActionUpdate).affectedDocs)
      assertEquals(listOf(RdStringGroupId("typing"), RdIntGroupId(7), RdDocGroupId(file.bind(client))),
                   descriptors.filterIsInstance<RdPatchCmdDescriptorUpdate>().map { it.groupId })
    }
  }
}
