// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal

/** A balloon the client shows; it hides it with a result, or asks for a new layout. */
class BeBalloon(val content: BeControl, val settings: BeBalloonSettings) {
  val context = OptProperty<BePopupPositionContext>()
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}
