package com.jetbrains.rdserver.ui.popup.settings

import com.jetbrains.rd.ide.model.BeBalloonSettings
import javax.swing.JComponent

/** A balloon's content and title, as its builder set them. */
class RdBalloonSettings(val content: JComponent, var title: String? = null) {
  fun toBeModel(): BeBalloonSettings = BeBalloonSettings(title)
}
