// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.OptProperty

/** A client's tool window as its model describes it; [state] is set by either side. */
class BeToolWindow(
  val title: BeLabel,
  val position: BeToolWindowPosition,
  val sideTool: Boolean = false,
  val canCloseContents: Boolean = false,
) {
  val state = OptProperty<BeToolWindowState>()
}
