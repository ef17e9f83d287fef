// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object CommonShortcuts {
  @JvmField val ENTER = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
  private val moveUp = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))
  private val moveDown = ShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0))
  /**
   * Returns a fixed Up or Down key here, while the platform takes these move shortcuts from the
   * active keymap.
   */
  @JvmStatic fun getMoveUp(): ShortcutSet = moveUp
  @JvmStatic fun getMoveDown(): ShortcutSet = moveDown
}
