/*
 * Keeps, per client and tool window id, the backend window and the model the client watches, and
 * answers ToolWindowManager calls for ClientId.current. Showing, hiding and activating only set
 * the model's state, which the client reads. In activateToolWindow, an id the current client lacks
 * falls back to the host's own windows. An entry stays until its lifetime ends or it is
 * unregistered.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

/** The project's tool window manager: keeps each client's tool windows, acting for the current client. */
class BackendServerToolWindowManager(project: Project) : ToolWindowManagerImpl(project) {
  private class ClientToolWindow(val toolWindow: BackendToolWindow, val model: BeToolWindow)

  private val clientToolWindows = ConcurrentHashMap<ClientId, MutableMap<String, ClientToolWindow>>()

  /** Makes the backend side of the client's tool window [id] described by [model]; it lives while [lifetime] does. */
  fun createToolWindow(id: String, session: ClientProjectSession, model: BeToolWindow, lifetime: Lifetime): BackendToolWindow {
    val toolWindow = BackendToolWindow(id, session, model, findToolWindowFactory(id), lifetime)
    /**
     * The window is registered before init, so lookups made during init find it; a second window
     * with the same id for the same client replaces the entry.
     */
    clientToolWindows.getOrPut(session.clientId) { ConcurrentHashMap() }[id] = ClientToolWindow(toolWindow, model)
    /**
     * Termination runs under the session's client id because unregisterToolWindow finds the entry
     * through ClientId.current.
     */
    lifetime.onTermination { ClientId.withClientId(session.clientId) { unregisterToolWindow(id) } }
    toolWindow.init()
    return toolWindow
  }

  private fun current(id: String): ClientToolWindow? = clientToolWindows[ClientId.current]?.get(id)

  fun isActiveToolWindow(id: String): Boolean = current(id)?.model?.state?.value == BeToolWindowState.Active

  fun showToolWindow(id: String) {
    val state = current(id)?.model?.state ?: return
    // Showing never lowers Active to Shown: Hidden becomes Shown, and Active stays Active.
    if (state.value != BeToolWindowState.Active) state.set(BeToolWindowState.Shown)
  }

  fun hideToolWindow(id: String, moveFocus: Boolean) {
    current(id)?.model?.state?.set(BeToolWindowState.Hidden)
  }

  override fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    // No entry for the current client means the host's own window, which the base class handles.
    val window = current(id) ?: return super.activateToolWindow(id, runnable, autoFocusContents)
    window.model.state.set(BeToolWindowState.Active)
    // The runnable is queued on the EDT after the state change instead of running at once.
    if (runnable != null) ApplicationManager.getApplication().invokeLater(runnable)
  }

  fun unregisterToolWindow(id: String) {
    // The entry is removed first, so a repeated call finds nothing and disposes nothing twice.
    val window = clientToolWindows[ClientId.current]?.remove(id) ?: return
    Disposer.dispose(window.toolWindow.getDisposable())
  }

  /** The host's own tool window [id], if it has one. */
  fun getHostToolWindow(id: String): ToolWindow? = getToolWindow(id)
}
