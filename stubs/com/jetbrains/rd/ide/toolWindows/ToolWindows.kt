// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.toolWindows

import com.intellij.openapi.wm.ToolWindowAnchor
import com.jetbrains.ide.model.uiautomation.BeToolWindowPosition

/**
 * Maps each client position to its IDE anchor.
 */
fun toIdeaAnchor(position: BeToolWindowPosition): ToolWindowAnchor = when (position) {
  BeToolWindowPosition.Top -> ToolWindowAnchor.TOP
  BeToolWindowPosition.Left -> ToolWindowAnchor.LEFT
  BeToolWindowPosition.Bottom -> ToolWindowAnchor.BOTTOM
  BeToolWindowPosition.Right -> ToolWindowAnchor.RIGHT
}
