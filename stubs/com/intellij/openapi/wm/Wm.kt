// Stand-in for the host platform (plain; see README): tool windows, their factories and their manager.
// Java getters the plug-in both overrides and reads as properties get a property that calls them.
@file:Suppress("INAPPLICABLE_JVM_NAME")
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Only four constants and their text here; the platform's anchor also parses text and tells
 * orientation.
 */
class ToolWindowAnchor private constructor(private val text: String) {
  override fun toString() = text

  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
  }
}

/**
 * Only DOCKED here; the platform's ToolWindowType also has FLOATING, SLIDING and WINDOWED.
 */
enum class ToolWindowType { DOCKED }

/**
 * Only TABBED here; the platform's enum also has COMBO.
 */
enum class ToolWindowContentUiType { TABBED }

interface ToolWindow {
  fun getDisposable(): Disposable
  fun getId(): String
  fun getProject(): Project
  fun isDisposed(): Boolean
  fun getComponent(): JComponent
  fun getContentManager(): ContentManager
  fun getContentManagerIfCreated(): ContentManager?
  fun getAnchor(): ToolWindowAnchor
  fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?)
  fun isSplitMode(): Boolean
  fun setSplitMode(isSideTool: Boolean, runnable: Runnable?)
  fun getReady(requestor: Any): ActionCallback
  fun isVisible(): Boolean
  fun isActive(): Boolean
  fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean)
  fun show(runnable: Runnable?)
  fun hide(runnable: Runnable?)
  fun remove()
  fun isAutoHide(): Boolean
  fun setAutoHide(state: Boolean)
  fun getType(): ToolWindowType
  fun setType(type: ToolWindowType, runnable: Runnable?)
  fun getIcon(): Icon?
  fun setIcon(icon: Icon)
  fun getTitle(): String?
  fun setTitle(title: String?)
  fun getStripeTitle(): String
  fun getStripeTitleProvider(): Supplier<String>
  fun setStripeTitle(stripeTitle: String)
  fun setStripeTitleProvider(stripeTitle: Supplier<String>)
  fun isAvailable(): Boolean
  fun setAvailable(value: Boolean)
  fun setAvailable(value: Boolean, runnable: Runnable?)
  fun setContentUiType(value: ToolWindowContentUiType, runnable: Runnable?)
  fun setDefaultContentUiType(type: ToolWindowContentUiType)
  fun getContentUiType(): ToolWindowContentUiType
  fun installWatcher(contentManager: ContentManager)
  fun addContentManagerListener(listener: ContentManagerListener)
  fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?)
  fun setToHideOnEmptyContent(hideOnEmpty: Boolean)
  fun isShowStripeButton(): Boolean
  fun setShowStripeButton(v: Boolean)
  fun showContentPopup(inputEvent: InputEvent)
  fun setTitleActions(actions: MutableList<out AnAction>)
  fun setTabActions(vararg actions: AnAction?)
  fun setTabDoubleClickActions(actions: MutableList<AnAction?>)

  val id: String @JvmName("id_") get() = getId()
  val project: Project @JvmName("project_") get() = getProject()
  val component: JComponent @JvmName("component_") get() = getComponent()
  val contentManager: ContentManager @JvmName("contentManager_") get() = getContentManager()
  val isVisible: Boolean @JvmName("isVisible_") get() = isVisible()
  val stripeTitle: String @JvmName("stripeTitle_") get() = getStripeTitle()
  val isShowStripeButton: Boolean @JvmName("isShowStripeButton_") get() = isShowStripeButton()
}

/** Makes a tool window's content; the host registers one per tool window id with [ToolWindowEP]. */
interface ToolWindowFactory {
  fun shouldBeAvailable(project: Project): Boolean = true
  fun init(toolWindow: ToolWindow) {}
  suspend fun manage(toolWindow: ToolWindow, toolWindowManager: ToolWindowManager) {}
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/**
 * Holds the factory itself, where the platform's bean names a factory class to instantiate.
 */
class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    @JvmField val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}

/** The project's tool window manager: a project service. */
abstract class ToolWindowManager {
  abstract fun getToolWindow(id: String?): ToolWindow?

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager =
      project.getService(ToolWindowManager::class.java) ?: error("No ToolWindowManager in $project")
  }
}
