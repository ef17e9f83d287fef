// Stand-in for the host platform (plain; see README).
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.JList

/** A list row as a renderer's content function fills it. */
interface LcrRow<T> {
  val list: JList<out T>
  val value: T
  val index: Int
  val selected: Boolean
  fun text(text: String)
}
