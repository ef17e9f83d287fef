// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.Property

class BeButton : BeAbstractText() {
  val text = Property("")
  val click = Signal<Unit>()
}
