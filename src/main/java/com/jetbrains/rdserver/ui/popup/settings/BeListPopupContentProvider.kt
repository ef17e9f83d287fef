package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.util.Consumer
import com.intellij.util.Function
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree

/** The list, table or tree a popup shows, and what the builder said about choosing from it. */
class BeListPopupContentProvider<T>(val component: JComponent) {
  var itemChosenCallBack: Consumer<in T>? = null
  var itemsChosenCallBack: Consumer<in Set<T>>? = null
  var itemChosenRunnable: Runnable? = null
  var itemSelectedCallback: Consumer<in T>? = null
  var namerForFiltering: Function<in T, String>? = null
  var filterAlwaysVisible = false
  var autoSelectIfEmpty = true
  var shouldScrollToPreselectedValue = true
  var closeOnEnter = true
  var autoselectOnMove = true
  var font: Font? = null

  /** The component is what the popup shows. */
  fun modifySettings(settings: BePopupSettings) {
    settings.content = component
  }

  @Suppress("UNCHECKED_CAST")
  private fun selectedItems(): List<T> = when (component) {
    is JList<*> -> component.selectedValuesList
    is JTable -> component.selectedRows.map { component.model.getValueAt(component.convertRowIndexToModel(it), 0) }
    is JTree -> component.selectionPaths.orEmpty().map { it.lastPathComponent }
    else -> emptyList()
  } as List<T>

  /** Hands the selected items to the chosen callbacks; nothing when none is selected. */
  fun chooseSelected() {
    val items = selectedItems()
    if (items.isEmpty()) return
    itemChosenCallBack?.let { callback -> items.forEach { callback.consume(it) } }
    itemsChosenCallBack?.consume(items.toSet())
    itemChosenRunnable?.run()
  }
}
