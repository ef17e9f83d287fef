// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

/** The key strokes an action is bound to. */
open class ShortcutSet(vararg val keyStrokes: KeyStroke)
