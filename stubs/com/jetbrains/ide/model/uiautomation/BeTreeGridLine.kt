// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

class BeTreeGridLine(val text: String) : BeControl() {
  val isSelected = Property(false)
  override val children = ViewableList<BeTreeGridLine>()
}
