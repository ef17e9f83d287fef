// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal

/** Wraps [content] with behaviour the client reports back (a double click). */
class BeBehaviorControl(val content: BeControl) : BeControl() {
  val doubleClick = Signal<Unit>()
  override val children get() = listOf(content)
}
