// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ui.bedsl

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** The client reports [shortcut] pressed on this control and [action] runs, while [lifetime] lives. */
fun BeControl.withCustomShortcut(lifetime: Lifetime, shortcut: ShortcutSet, consume: Boolean, action: () -> Unit): BeControl = apply {
  customShortcuts[shortcut] = action
  lifetime.onTermination { customShortcuts.remove(shortcut) }
}

fun BeControl.withDoubleClick(lifetime: Lifetime, action: () -> Unit): BeControl =
  BeBehaviorControl(this).also { it.doubleClick.advise(lifetime) { action() } }
