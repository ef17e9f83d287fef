// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeSize
import com.jetbrains.ide.model.uiautomation.BeTitledBorder

/**
 * Builds labels and row grids, and sets a control's border, margin or sizes, returning the same
 * control for chaining.
 */
fun label(text: String): BeLabel = BeLabel().apply { this.text.set(text) }

class BeGridBuilder {
  internal val rows = ArrayList<BeControl>()
  fun row(content: () -> BeControl) { rows.add(content()) }
}

fun verticalGrid(build: BeGridBuilder.() -> Unit): BeControl = BeGrid(BeGridBuilder().apply(build).rows)

fun BeControl.withBorder(border: BeTitledBorder): BeControl = apply { this.border.set(border) }
fun BeControl.withMargin(margin: BeMargin): BeControl = apply { this.margin.set(margin) }
fun BeControl.withPreferredSize(width: Int, height: Int): BeControl = apply { preferredSize.set(BeSize(width, height)) }
fun BeControl.withMaxSize(width: Int, height: Int): BeControl = apply { maxSize.set(BeSize(width, height)) }
fun BeControl.withMinSize(width: Int, height: Int): BeControl = apply { minSize.set(BeSize(width, height)) }
