// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

/** A list or tree: the lines hang under [fakeRoot]. */
class BeTreeGrid : BeControl() {
  val fakeRoot = BeTreeGridLine("")
  val configuration = BeTreeGridConfiguration()
  override val children get() = fakeRoot.children
}

class BeTreeGridConfiguration {
  val autoScroll = Property(BeScrollSettings.NO_AUTOSCROLL)
}
