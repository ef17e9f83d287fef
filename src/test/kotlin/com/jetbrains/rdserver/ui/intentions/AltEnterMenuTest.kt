/*
 * Tests the popup model that AltEnterMenu builds for an editor from cached intentions: the items,
 * their kinds and priority, execution, preview and submenu expansion. menu registers the popup
 * services for the session's app session before it creates the model. By default it uses the
 * controller session, an example editor on a temporary .kt file and exampleIntentions. The guest
 * and execution tests vary the session, the editor and the intentions to show what is left out or
 * refused.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.openapi.project.DumbService
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdPopupExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.rdserver.example.ExampleIntention
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.exampleEditor
import com.jetbrains.rdserver.example.exampleIntentions
import com.jetbrains.rdserver.example.registerPopupServices
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.impl.EditorImpl
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AltEnterMenuTest {
  private val file = File.createTempFile("Menu", ".kt").apply { deleteOnExit() }

  private fun menu(session: ClientProjectSession = Host.controllerProjectSession, editor: EditorImpl = exampleEditor(file),
                   intentions: CachedIntentions = exampleIntentions()): RdPopupMenuModel {
    registerPopupServices(session.appSession)
    return AltEnterMenu(session, editor).createModel(Host.lifetime, intentions)
  }

  @Test
  fun `the menu lists the intentions and its handlers work`() = runBlocking {
    val model = menu()
    val items = model.items.value!!.items
    // exampleIntentions give three items, listed in this order, each with its own kind.
    assertEquals(listOf("Import class", "Run inspection on the file", "Convert to block body"), items.map { it.text.text })
    assertEquals(listOf(RdPopupMenuItemKind.ErrorFix, RdPopupMenuItemKind.InspectionFix, RdPopupMenuItemKind.Intention), items.map { it.kind })
    assertEquals(RdPopupMenuItemPriority.HIGH, items[0].priority)
    // The intention item carries a two-entry submenu.
    assertEquals(listOf("Edit intention options", "Disable"), items[2].submenuItems.map { it.text.text })
    assertEquals(true, model.executeItem.startSuspending(items[0].id))
    // Preview gives HTML for the intention and null for the error fix.
    assertEquals(RdIntentionPreviewHtml("<b>fun f() { }</b>"), model.previewItem.startSuspending(items[2].id))
    assertNull(model.previewItem.startSuspending(items[0].id))
    val request = RdPopupExpandSubmenuRequest(items[2].id)
    // Setting a request on expandSubmenu fills that request's submenu, a model of its own that can
    // execute its items.
    model.expandSubmenu.set(request)
    val submenu = request.submenu.value!!
    assertEquals(listOf("Edit intention options", "Disable"), submenu.items.value!!.items.map { it.text.text })
    assertEquals(true, submenu.executeItem.startSuspending(submenu.items.value!!.items[1].id))
  }

  @Test
  fun `a guest gets no inspection runner`() {
    val guest = Host.projectSession(Host.remoteSession("menu-guest", ClientType.GUEST))
    // The guest's list lacks the inspection runner that the controller's list had.
    assertEquals(listOf("Import class", "Convert to block body"), menu(guest).items.value!!.items.map { it.text.text })
  }

  @Test
  fun `executing needs a smart project and a file, and skips what is gone`() = runBlocking {
    var invoked = 0
    val intentions = CachedIntentions().apply {
      intentions += IntentionActionWithTextCaching(object : ExampleIntention("Count") {
        override fun invoke(project: Project, editor: Editor?, file: PsiFile) { invoked++ }
      })
    }
    val model = menu(intentions = intentions)
    val id = model.items.value!!.items.single().id
    // An id that matches no item, -1, returns true without invoking anything.
    assertEquals(true, model.executeItem.startSuspending(-1))
    // In dumb mode execution returns false; the finally clears dumb mode for the rest of the test
    // and later tests.
    DumbService.getInstance(Host.project).isDumb = true
    try {
      assertEquals(false, model.executeItem.startSuspending(id))
    }
    finally {
      DumbService.getInstance(Host.project).isDumb = false
    }
    // A plain EditorImpl yields false for the same single item.
    assertEquals(false, menu(editor = EditorImpl(), intentions = intentions).let { it.executeItem.startSuspending(it.items.value!!.items.single().id) })
    val dead = object : EditorImpl() { override val isDisposed = true }
    // A disposed editor returns true, yet the count below shows nothing ran.
    assertEquals(true, menu(editor = dead, intentions = intentions).let { it.executeItem.startSuspending(it.items.value!!.items.single().id) })
    // No path invoked the intention, so the count stays 0.
    assertEquals(0, invoked)
  }
}
