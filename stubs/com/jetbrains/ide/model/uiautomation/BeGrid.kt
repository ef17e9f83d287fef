// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

/** Controls one under the other. */
class BeGrid(val rows: List<BeControl>) : BeControl() {
  override val children get() = rows
}
