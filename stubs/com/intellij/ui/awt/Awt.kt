// Stand-in for the host platform (plain; see README).
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** A point in a component's coordinates. */
class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  val component: JComponent? get() = originalComponent as? JComponent
  val screenPoint: Point get() = Point(originalPoint).also { SwingUtilities.convertPointToScreen(it, originalComponent) }
  override fun toString() = "RelativePoint(${originalComponent.javaClass.simpleName}, ${originalPoint.x}, ${originalPoint.y})"
}
