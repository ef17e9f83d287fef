/*
 * Tests BackendToolWindow, created by toolWindowManager for the controller's project session and
 * driven through a BeToolWindow model, together with BackendToolWindowModeProvider's choice of
 * mode. window registers a ToolWindowEP for the id with a TabsToolWindowFactory and binds the
 * window to the test's lifetime. Ending the lifetime or calling remove then disposes the window
 * and completes the factory's managingEnded. State runs both ways: setting the model's state
 * changes isVisible, and show, hide and activate write the state back to the model.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode.*
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState.*
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.SquareIcon
import com.jetbrains.rdserver.example.TabsToolWindowFactory
import com.jetbrains.rdserver.example.beToolWindow
import com.jetbrains.rdserver.example.toolWindowManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel

class ToolWindowTest {
  private val session = Host.controllerProjectSession
  /**
   * A new lifetime per test, terminated after it, so every window a test creates ends with that
   * test.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() { lifetime.terminate() }

  private fun window(id: String, factory: TabsToolWindowFactory, model: BeToolWindow = beToolWindow(id)): BackendToolWindow {
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP(id, factory))
    return toolWindowManager().createToolWindow(id, session, model, lifetime)
  }

  private fun mode(id: String?, session: ClientProjectSession = this.session) = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)

  @Test
  fun `a client's tool window is managed once under its id, made lazily and driven through the client's model`() {
    val factory = TabsToolWindowFactory(listOf("a", "b"))
    val model = beToolWindow("Win1")
    val window = window("Win1", factory, model)
    // init calls the factory once, but content is made only when getContentManager is first
    // called, as the null from getContentManagerIfCreated shows.
    window.init()
    assertEquals(1, factory.inits)
    // managedFor completes with the client id the window is managed for; the timeout turns a hang
    // into a failure.
    assertEquals(session.clientId, runBlocking { withTimeout(5000) { factory.managedFor.await() } })
    assertNull(window.getContentManagerIfCreated())
    assertEquals(listOf("a", "b"), window.getContentManager().contents.map { it.displayName })
    // The title comes from the first content, "a"; the stripe title comes from the id.
    assertEquals("a", window.getTitle())
    assertEquals("Win1", window.getStripeTitle())
    assertFalse(window.isVisible())
    model.state.set(Shown)
    assertTrue(window.isVisible())
    assertFalse(window.isActive())
    window.activate(null, true, true)
    assertEquals(Active, model.state.value)
    assertTrue(window.isActive())
    // show on an active window keeps it Active; only after hide does show give Shown.
    window.show(null)
    assertEquals(Active, model.state.value)
    window.hide(null)
    assertEquals(Hidden, model.state.value)
    window.show(null)
    assertEquals(Shown, model.state.value)
    // The icon model takes the icon's size, 8 for SquareIcon(8).
    window.setIcon(SquareIcon(8))
    assertEquals(8, window.getIconModel()?.width)
    lifetime.terminate()
    runBlocking { withTimeout(5000) { factory.managingEnded.await() } }
    assertTrue(window.isDisposed())
  }

  @Test
  fun `an unavailable tool window is hidden on its client, and removal ends its managing`() {
    val factory = TabsToolWindowFactory(emptyList())
    val model = beToolWindow("Win2").apply { state.set(Shown) }
    val window = window("Win2", factory, model)
    runBlocking { withTimeout(5000) { factory.managedFor.await() } }
    // Called under the client's id; making the window unavailable sets that client's model to
    // Hidden.
    ClientId.withClientId(session.clientId) { window.setAvailable(false) }
    assertEquals(Hidden, model.state.value)
    assertFalse(window.isAvailable())
    window.remove()
    runBlocking { withTimeout(5000) { factory.managingEnded.await() } }
    assertTrue(window.isDisposed())
  }

  @Test
  fun `the content manager selects the next content when the selected one goes and tells its listeners`() {
    val window = window("Win3", TabsToolWindowFactory(listOf("x", "y")))
    val manager = window.getContentManager()
    val events = mutableListOf<String>()
    manager.addContentManagerListener(object : ContentManagerListener {
      override fun contentAdded(event: ContentManagerEvent) { events += "+${event.content.displayName}" }
      override fun contentRemoved(event: ContentManagerEvent) { events += "-${event.content.displayName}" }
      override fun selectionChanged(event: ContentManagerEvent) { events += "*${event.content.displayName}" }
    })
    val z = Content(JLabel("z"), "z")
    manager.addContent(z)
    manager.setSelectedContent(z)
    assertTrue(manager.removeContent(z, true))
    assertFalse(manager.removeContent(z, true))
    assertEquals("x", manager.selectedContent?.displayName)
    // The order is: z added, z selected, then x selected as the replacement for the removed z, and
    // only then the removal reported. The second remove returned false because z was already gone.
    assertEquals(listOf("+z", "*z", "*x", "-z"), events)
  }

  @Test
  fun `modes come from the id, an extractor extension and the session's kind`() {
    val guest = Host.projectSession(Host.remoteSession("modeGuest", ClientType.GUEST))
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Mirrored", MIRROR))
    // A null id gives DISABLE.
    assertEquals(DISABLE, mode(null))
    // The extractor extension gives MIRROR to both sessions. An id with no extension gives
    // PROJECTOR_STEALING to the controller and UNSUPPORTED to a guest.
    assertEquals(MIRROR, mode("Mirrored"))
    assertEquals(MIRROR, mode("Mirrored", guest))
    assertEquals(PROJECTOR_STEALING, mode("Unknown"))
    assertEquals(UNSUPPORTED, mode("Unknown", guest))
    assertFalse(BackendToolWindowModeProvider.isSafeToolWindow("Unknown"))
  }

  @Test
  fun `an extractor goes before an extension, a view-model factory gives per-client, unsupported is disabled for the controller`() {
    val guest = Host.projectSession(Host.remoteSession("modeGuest2", ClientType.GUEST))
    // An extractor for "Extracted" returning UNSUPPORTED is registered alongside a MIRROR
    // ToolWindowExtractorEP for the same id. The extractor's UNSUPPORTED wins, and for the
    // controller it comes out as DISABLE.
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = UNSUPPORTED
      override fun isApplicable(toolWindowId: String, session: ClientProjectSession) = toolWindowId == "Extracted"
    })
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Extracted", MIRROR))
    assertEquals(DISABLE, mode("Extracted"))
    assertEquals(UNSUPPORTED, mode("Extracted", guest))
    // A tool window whose factory is a ViewModelToolWindowFactory gives PER_CLIENT to a guest.
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("ViewModel", object : ViewModelToolWindowFactory {
      override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {}
    }))
    assertEquals(PER_CLIENT, mode("ViewModel", guest))
  }
}
