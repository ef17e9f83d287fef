/*
 * Keeps a tool window's contents in insertion order with at most one selected, and shows the
 * selected content's component in ContentPanel. Adding content while nothing is selected selects
 * it. Removing the selected content moves the selection to the first remaining one. Each change is
 * reported to the registered listeners.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

/** The contents of a client's tool window; its component shows the selected one. */
class BackendContentManager(val toolWindow: BackendToolWindow) : ContentManager, Disposable {
  /**
   * Copy-on-write, so listeners can run while contents change; contents hands out a copy.
   */
  private val _contents = CopyOnWriteArrayList<Content>()
  private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
  private var selected: Content? = null

  override val component = ContentPanel()
  override val contents: List<Content> get() = _contents.toList()
  override val selectedContent: Content? get() = selected

  override fun addContent(content: Content) {
    _contents.add(content)
    listeners.forEach { it.contentAdded(ContentManagerEvent(content)) }
    if (selected == null) setSelectedContent(content)
  }

  override fun removeContent(content: Content, dispose: Boolean): Boolean {
    if (!_contents.remove(content)) return false
    // Example: with [A, B] and A selected, removing A clears the panel, selects B and reports that
    // selection before reporting A's removal.
    if (selected === content) {
      selected = null
      component.display(null)
      _contents.firstOrNull()?.let { setSelectedContent(it) }
    }
    listeners.forEach { it.contentRemoved(ContentManagerEvent(content)) }
    if (dispose) Disposer.dispose(content)
    return true
  }

  override fun setSelectedContent(content: Content) {
    // Reselecting the current content, or selecting one not held, is ignored, so listeners hear no
    // repeated or stray selection.
    if (content === selected || content !in _contents) return
    selected = content
    component.display(content)
    listeners.forEach { it.selectionChanged(ContentManagerEvent(content)) }
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    listeners.add(listener)
  }

  override fun dispose() {
    listeners.clear()
    // Contents are disposed without removal events, since the listeners were cleared first.
    _contents.forEach { Disposer.dispose(it) }
    _contents.clear()
    selected = null
  }

  class ContentPanel : JPanel(BorderLayout()), ComponentWithEmptyText {
    override val emptyText = StatusText()

    internal fun display(content: Content?) {
      removeAll()
      // BorderLayout places the single child in the center; a null content leaves the panel empty.
      content?.let { add(it.component) }
      revalidate()
    }
  }
}
