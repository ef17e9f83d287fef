// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.KeyEvent

/** Each key stroke as the user reads it, e.g. "Ctrl+Enter". */
fun ShortcutSet.getStringPresentation(): List<String> = keyStrokes.map {
  listOf(KeyEvent.getModifiersExText(it.modifiers), KeyEvent.getKeyText(it.keyCode)).filter(String::isNotEmpty).joinToString("+")
}
