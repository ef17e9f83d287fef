// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.intellij.openapi.actionSystem.ShortcutSet
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

/** A control the client shows; the DSL decorates it through its properties. */
open class BeControl {
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)
  val focusable = Property(true)
  val tooltip = Property<String?>(null)
  val controlId = Property("")
  val dataId = OptProperty<Any>()
  val margin = Property<BeMargin?>(null)
  val border = Property<BeTitledBorder?>(null)
  val preferredSize = Property<BeSize?>(null)
  val minSize = Property<BeSize?>(null)
  val maxSize = Property<BeSize?>(null)
  /** Shortcuts the client reports back; the client fires the action. */
  val customShortcuts = ViewableMap<ShortcutSet, () -> Unit>()
  open val children: List<BeControl> get() = emptyList()
}

data class BeSize(val width: Int, val height: Int)
