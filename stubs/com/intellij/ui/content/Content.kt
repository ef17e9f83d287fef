// Stand-in for the host platform (plain; see README): the contents of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** A tab of a tool window: a component under a name. */
open class Content(val component: JComponent, var displayName: String?) : Disposable {
  override fun dispose() {}
}

interface ContentManager {
  val component: JComponent
  val contents: List<Content>
  val selectedContent: Content?
  fun addContent(content: Content)
  fun removeContent(content: Content, dispose: Boolean): Boolean
  fun setSelectedContent(content: Content)
  fun addContentManagerListener(listener: ContentManagerListener)
}

class ContentManagerEvent(val content: Content)

interface ContentManagerListener {
  fun contentAdded(event: ContentManagerEvent) {}
  fun contentRemoved(event: ContentManagerEvent) {}
  fun selectionChanged(event: ContentManagerEvent) {}
}
