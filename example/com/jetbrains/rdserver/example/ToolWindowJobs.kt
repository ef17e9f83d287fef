// The example host's tool window jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.Content
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rdserver.toolWindow.BackendServerToolWindowManager
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon
import javax.swing.JLabel

/** A tool window factory as a plug-in of the host registers one: one tab per name; its managing job reports where it ran. */
class TabsToolWindowFactory(private val tabs: List<String>) : ToolWindowFactory {
  /**
   * manage completes this with the client id current when it starts. The job waits on it for up to
   * five seconds.
   */
  val managedFor = CompletableDeferred<ClientId>()
  /**
   * This is completed in manage's finally block, so it completes however manage ends, including by
   * cancellation.
   */
  val managingEnded = CompletableDeferred<Unit>()
  /**
   * Counts init calls. The job prints the count once manage has started.
   */
  var inits = 0

  override fun init(toolWindow: ToolWindow) { inits++ }

  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Each name becomes one Content holding a JLabel, with that name as both the label text and
    // the tab's display name.
    tabs.forEach { toolWindow.contentManager.addContent(Content(JLabel(it), it)) }
  }

  override suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {
    managedFor.complete(ClientId.current)
    // manage suspends until it is cancelled. The job waits for managingEnded after remove(), again
    // with a five-second timeout.
    try { awaitCancellation() } finally { managingEnded.complete(Unit) }
  }
}

/** A plain square icon. */
class SquareIcon(private val size: Int) : Icon {
  /**
   * Fills a size-by-size square in blue at (x, y).
   */
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) { g.color = Color.BLUE; g.fillRect(x, y, size, size) }
  override fun getIconWidth() = size
  override fun getIconHeight() = size
}

/** The project's tool window manager, registered as the IDE registers it. */
fun toolWindowManager(): BackendServerToolWindowManager {
  // Registers the service and then fetches and casts it. The cast requires that the project's
  // ToolWindowManager resolves to BackendServerToolWindowManager.
  Host.project.registerService(ToolWindowManager::class.java, BackendServerToolWindowManager::class.java)
  return ToolWindowManager.getInstance(Host.project) as BackendServerToolWindowManager
}

/**
 * The client-side model: a title label, placed at the bottom.
 */
fun beToolWindow(title: String) = BeToolWindow(BeLabel(false).apply { text.set(title) }, BeToolWindowPosition.Bottom)

/**
 * lazy creates the guest's app and project sessions only on first use, and once per process.
 */
private val guestProjectSession by lazy { Host.projectSession(Host.remoteSession("guest", ClientType.GUEST)) }

val toolWindowJobs: Map<String, (List<String>) -> Unit> = mapOf(
  // tool-window [id [tab...]]: the controller's tool window `id`, with one tab per name, shown, hidden, activated and removed.
  "tool-window" to { args ->
    val id = args.firstOrNull() ?: "Example"
    // With no tab names given, the tabs default to "first" and "second".
    val factory = TabsToolWindowFactory(args.drop(1).ifEmpty { listOf("first", "second") })
    // The factory is registered under the window id before the window is created.
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP(id, factory))
    val model = beToolWindow(id)
    val session = Host.controllerProjectSession
    // A nested lifetime ties the window to this job under Host.lifetime.
    val window = toolWindowManager().createToolWindow(id, session, model, Host.lifetime.createNested())
    // state() joins the client-side state from the model with the host window's own visible and
    // active flags.
    fun state() = "client sees ${model.state.value ?: "no state"}, visible=${window.isVisible()}, active=${window.isActive()}"
    // withTimeout throws TimeoutCancellationException if manage has not started within five
    // seconds.
    runBlocking { withTimeout(5000) { println("initialised ${factory.inits} time(s), managed for ${factory.managedFor.await()}") } }
    println("tool window '${window.getId()}' at ${window.getAnchor()}, stripe title '${window.getStripeTitle()}', available=${window.isAvailable()}")
    // getContentManagerIfCreated returns null until contents are asked for, which prints as "not
    // created". The next line's getContentManager is then asked for the contents.
    println("content before use: ${window.getContentManagerIfCreated()?.contents?.size ?: "not created"}")
    println("tabs: ${window.getContentManager().contents.map { it.displayName }}, title '${window.getTitle()}'")
    println("initially: ${state()}")
    // Setting the model state stands in for the client showing the window.
    model.state.set(BeToolWindowState.Shown)
    println("client shows it: ${state()}")
    window.hide(null)
    println("hide: ${state()}")
    window.show(null)
    println("show: ${state()}")
    window.activate(null, true, true)
    println("activate: ${state()}")
    window.setTabActions(DefaultActionGroup(), DefaultActionGroup())
    window.setAdditionalGearActions(DefaultActionGroup())
    window.setIcon(SquareIcon(16))
    val icon = window.getIconModel()
    println("tab actions: ${window.westActionGroup.getChildren(null).size}, gear actions kept: ${window.getDecoration().actionGroup != null}, icon model ${icon?.width}x${icon?.height}")
    // setAvailable runs under the controller's client id.
    ClientId.withClientId(session.clientId) { window.setAvailable(false) }
    println("set unavailable: ${state()}")
    window.remove()
    runBlocking { withTimeout(5000) { factory.managingEnded.await() } }
    println("removed: disposed=${window.isDisposed()}, managing job ended")
  },
  // tool-window-mode [id[=MODE]...]: each id's mode for the controller and a guest; `id=MODE` registers an extractor extension first.
  "tool-window-mode" to { args ->
    val ids = args.map { arg ->
      val (id, mode) = arg.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
      // In `id=MODE`, split keeps everything after the first "=" as the mode. valueOf throws for a
      // name that is not a ToolWindowExtractorMode.
      if (mode != null) ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP(id, ToolWindowExtractorMode.valueOf(mode)))
      id
    }
    // A null id comes first, to ask for the mode with no id at all.
    for (id in listOf(null) + ids) {
      val controller = BackendToolWindowModeProvider.getBackendToolWindowMode(id, Host.controllerProjectSession)
      val guest = BackendToolWindowModeProvider.getBackendToolWindowMode(id, guestProjectSession)
      // Safety is asked only for real ids, since isSafeToolWindow takes one.
      println("${id ?: "(no id)"}: controller $controller, guest $guest" + (id?.let { ", safe=${BackendToolWindowModeProvider.isSafeToolWindow(it)}" } ?: ""))
    }
    println("supported tool windows: '${BackendToolWindowModeProvider.getSupportedToolWindowsList()}'")
  },
)
