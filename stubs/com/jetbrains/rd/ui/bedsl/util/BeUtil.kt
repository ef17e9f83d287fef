// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BePopupPosition

object BeUtil {
  /** A size in the client's unscaled units; the stand-in's scale is 1. */
  @JvmStatic fun descale(value: Int): Int = value
  @JvmStatic fun toBePosition(position: Balloon.Position?): BePopupPosition = when (position) {
    Balloon.Position.below -> BePopupPosition.Below
    Balloon.Position.atLeft -> BePopupPosition.Left
    Balloon.Position.atRight -> BePopupPosition.Right
    Balloon.Position.above, null -> BePopupPosition.Above
  }
}
