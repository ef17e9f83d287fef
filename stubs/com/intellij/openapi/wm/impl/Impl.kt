// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import javax.swing.JPanel

/** The panel around a tool window's component. */
open class InternalDecorator : JPanel(BorderLayout())

/** The host's own tool windows of [project], as the host registers them. */
open class ToolWindowManagerImpl(val project: Project) : ToolWindowManager() {
  private val toolWindows = java.util.concurrent.ConcurrentHashMap<String, ToolWindow>()

  fun registerToolWindow(toolWindow: ToolWindow) { toolWindows[toolWindow.id] = toolWindow }

  override fun getToolWindow(id: String?): ToolWindow? = id?.let { toolWindows[it] }

  open fun activateToolWindow(id: String, runnable: Runnable?, autoFocusContents: Boolean) {
    getToolWindow(id)?.activate(runnable, autoFocusContents, true)
  }
}
