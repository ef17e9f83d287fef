// Stand-in for the host platform (plain; see README).
package com.intellij.util.ui

import com.intellij.ui.awt.RelativePoint
import javax.swing.JComponent

/** Follows where a popup of [component] is to be shown. */
abstract class PositionTracker<T>(val component: JComponent?) {
  abstract fun recalculateLocation(target: T): RelativePoint?

  /** A fixed point. */
  class Static<T>(private val point: RelativePoint?) : PositionTracker<T>(point?.component) {
    override fun recalculateLocation(target: T): RelativePoint? = point
  }
}
