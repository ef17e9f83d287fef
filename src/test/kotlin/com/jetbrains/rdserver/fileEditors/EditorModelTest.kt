/*
 * Checks how the backend file editor host builds editor models for the controller's project
 * session and keeps editors by id. openExampleEditor opens a file and returns the editor together
 * with its id and model. createEditorModel registers an editor under a chosen id for as long as a
 * lifetime lives. getClientIdByFileEditor maps an editor back to its client.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.ExampleEditorProvider
import com.jetbrains.rdserver.example.ExampleFileEditor
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.exampleFile
import com.jetbrains.rdserver.example.openExampleEditor
import com.jetbrains.rdserver.example.registerUndoServices
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.jetbrains.rd.ide.model.RdFileEditorId
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class EditorModelTest {
  private val session = Host.controllerProjectSession
  /**
   * This is a getter, so each use asks BackendFileEditorHost for the session's instance anew.
   */
  private val host get() = BackendFileEditorHost.getInstance(session)

  /**
   * The undo services are registered once per test instance, ahead of any editor creation.
   */
  init { registerUndoServices() }

  @Test
  fun `the first creator that accepts the file builds the model and the editor is found by its id`() {
    val (editor, idAndModel) = openExampleEditor(session, exampleFile("logo.png"))
    // The model records the file extension .png and the provider text-editor.
    assertEquals("FileEditorModel(.png, text-editor)", idAndModel.model.toString())
    assertSame(editor, host.getEditor(idAndModel.fileEditorId))
    // An editor opened through the controller session maps back to the controller's client id.
    assertEquals(Host.controllerSession.clientId, getClientIdByFileEditor(editor))
    val composite = FileEditorCompositeModel()
    // applyOpenRequest stores the request in the composite's openWithFocus property.
    applyOpenRequest(composite, OpenWithFocusRequest(true))
    assertEquals(OpenWithFocusRequest(true), composite.openWithFocus.value)
  }

  @Test
  fun `an editor is forgotten when its lifetime ends and one with no client belongs to the local one`() {
    val editor = ExampleFileEditor(exampleFile(".txt"))
    val lifetime = LifetimeDefinition()
    val provider = ExampleEditorProvider("text-editor")
    // The id 1000 is picked directly, and the editor stays registered under it until the lifetime
    // ends.
    runBlocking { createEditorModel(RdFileEditorId(1000), host, editor.file, provider, lifetime, FileEditorWithProvider(editor, provider), editor) }
    assertSame(editor, host.getEditor(RdFileEditorId(1000)))
    lifetime.terminate()
    // Terminating the lifetime removes the id from the host.
    assertNull(host.getEditor(RdFileEditorId(1000)))
    // An editor that was not opened for any client is reported as the local client's.
    assertEquals(ClientId.localId, getClientIdByFileEditor(editor))
  }
}
