// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

/** This control and all below it, depth first. */
fun BeControl.descendants(): Sequence<BeControl> = sequenceOf(this) + children.asSequence().flatMap { it.descendants() }

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
