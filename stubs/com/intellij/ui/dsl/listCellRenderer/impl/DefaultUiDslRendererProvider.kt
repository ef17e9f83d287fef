// Stand-in for the host platform (plain; see README).
package com.intellij.ui.dsl.listCellRenderer.impl

import com.intellij.ui.dsl.listCellRenderer.LcrRow
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

/** The host's list renderers: a label with the row's texts. */
open class DefaultUiDslRendererProvider {
  open fun <T> getLcrRenderer(renderContent: (row: LcrRow<T>) -> Unit): ListCellRenderer<T> = HostLcrRenderer(renderContent)
}

class HostLcrRenderer<T>(private val renderContent: (row: LcrRow<T>) -> Unit) : ListCellRenderer<T> {
  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, focused: Boolean): JLabel {
    val texts = ArrayList<String>()
    renderContent(object : LcrRow<T> {
      override val list = list
      override val value = value
      override val index = index
      override val selected = selected
      override fun text(text: String) { texts.add(text) }
    })
    // Joins the row's texts into one plain label; unlike the platform's renderer, selection and
    // focus are not painted.
    return JLabel(texts.joinToString(" "))
  }
}
