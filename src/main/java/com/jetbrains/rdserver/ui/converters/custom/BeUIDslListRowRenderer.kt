package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/** Renders a UI DSL list row as a panel of labels, one per text, which converts well to the client's models. */
class BeUIDslListRowRenderer<T>(private val renderContent: (row: LcrRow<T>) -> Unit) : ListCellRenderer<T> {
  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, focused: Boolean): JComponent {
    val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    renderContent(object : LcrRow<T> {
      override val list = list
      override val value = value
      override val index = index
      override val selected = selected
      override fun text(text: String) { panel.add(JLabel(text)) }
    })
    RemoteTransferUIManager.setWellBeControlizable(panel)
    return panel
  }

  companion object {
    /** The switch of [BeUIDslRendererProvider]. */
    @JvmStatic var isInverted: Boolean = false
  }
}
