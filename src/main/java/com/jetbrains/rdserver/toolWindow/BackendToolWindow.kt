/*
 * Implements a platform tool window for one client project session, backed by a BeToolWindow
 * model. Anchor, visibility, split mode and stripe title are read from the model, and show, hide,
 * activate and remove are forwarded to the BackendServerToolWindowManager under the session's
 * client id. Content is built lazily: init asks the factory for availability, runs its init and
 * starts its manage coroutine, and the first getContentManager call runs createToolWindowContent.
 * BackendToolWindowHost.shouldSkip and shouldProceed decide whether the one-time flags are checked
 * and whether the factory is called at all. Many setters do nothing, so the model stays the source
 * of those properties.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowEx.ToolWindowDecoration
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrDefault
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.launch

class BackendToolWindow : ToolWindowEx {
  /**
   * Root disposable of the tool window: the content manager is registered under it, isDisposed
   * checks it, and the manage coroutine is cancelled when it is disposed.
   */
  private val _disposable = Disposer.newDisposable()
  private val _contentManager: BackendContentManager = BackendContentManager(this)
  private val _decorator: BackendToolwindowHeaderDecorator
  /**
   * Starts true and changes only through setAvailable, and only when shouldSkip is false.
   */
  private var _available = true
  private var _icon: Icon? = null
  /**
   * Cached conversion of _icon; setIcon clears it and getIconModel fills it.
   */
  private var _iconModel: IconModel? = null
  /**
   * One-time guards for init and createContentIfNeeded; each is set only when the host gate allows
   * the call to go ahead.
   */
  private var _initialized = false;
  private var _contentCreated = false;

  private val lifetime: Lifetime;

  val session: ClientProjectSession
  private val _model: BeToolWindow
  private val _id: String


  private var additionalGearActions: ActionGroup? = null
  internal var titleActions: List<AnAction>? = null

  /**
   * The cast throws ClassCastException if the project's ToolWindowManager is some other
   * implementation.
   */
  internal val toolWindowManager: BackendServerToolWindowManager
    get() = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager
  
  private val toolWindowFactory: ToolWindowFactory?

  internal val westActionGroup: DefaultActionGroup = DefaultActionGroup()


  constructor(id: String, session: ClientProjectSession, model: BeToolWindow, factory: ToolWindowFactory?, lifetime: Lifetime) {
    this._id = id
    this.session = session
    this._model = model
    this.toolWindowFactory = factory

    this._decorator = BackendToolwindowHeaderDecorator(this)
    this.lifetime = lifetime

    // Disposing the tool window therefore also disposes its content manager.
    Disposer.register(_disposable, _contentManager)

    // Puts the content manager's component inside the header decorator.
    _decorator.add(component)
  }

  override fun getDisposable(): Disposable {
    return _disposable
  }

  override fun getId(): String {
    return _id
  }

  override fun getProject(): Project {
    return session.project
  }

  /**
   * The runnable runs on a later event through invokeLater, never inside the current call; null is
   * ignored.
   */
  private fun callLater(r: Runnable?) {
    if (r != null) ApplicationManager.getApplication().invokeLater(r)
  }

  /**
   * When shouldSkip is true the flag is not checked and the factory is not called, so the call
   * does nothing; otherwise only the first call reaches the factory.
   */
  internal fun init() {
    val skip = BackendToolWindowHost.shouldSkip()
    if (!skip) {
      if (_initialized) return;
      _initialized = true;
    }

    val toolWindowFactory = toolWindowFactory
    if (!skip && toolWindowFactory != null) {
      ClientId.withClientId(session.clientId) {
        setAvailable(toolWindowFactory.shouldBeAvailable(project))
        toolWindowFactory.init(this)
        // The coroutine carries the session's client id and lives in the given lifetime's scope;
        // manage runs only if shouldProceed is true when the coroutine starts.
        val job = lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
          if (BackendToolWindowHost.shouldProceed()) {
            toolWindowFactory.manage(this@BackendToolWindow, toolWindowManager)
          }
        }
        // Cancels the job on disposal as well as when the lifetime ends.
        job.cancelOnDispose(getDisposable())
      }
    }
  }

  /**
   * Calls createToolWindowContent at most once while shouldProceed is true; when it is false,
   * nothing is built and the flag stays unset.
   */
  internal fun createContentIfNeeded() {
    val proceed = BackendToolWindowHost.shouldProceed()
    if (proceed) {
      if (_contentCreated) return;
      _contentCreated = true;
    }

    val toolWindowFactory = toolWindowFactory

    if (proceed && toolWindowFactory != null) {
      ClientId.withClientId(session.clientId) {
        toolWindowFactory.createToolWindowContent(project, this)
      }
    }
  }


  override fun isDisposed(): Boolean {
    return Disposer.isDisposed(_disposable)
  }

  override fun getComponent(): JComponent {
    return _contentManager.component
  }

  /**
   * Reading the content manager has a side effect: it may build the factory content first.
   */
  override fun getContentManager(): ContentManager {
    createContentIfNeeded()
    return _contentManager
  }

  /**
   * Returns null until content has been created, unless shouldSkip is true.
   */
  override fun getContentManagerIfCreated(): ContentManager? {
    if (BackendToolWindowHost.shouldSkip()) return _contentManager;
    return if (_contentCreated) _contentManager else null
  }

  override fun getDecorator(): InternalDecorator {
    return _decorator
  }

  override fun getDecoration(): ToolWindowDecoration {
    return ToolWindowDecoration(_icon, additionalGearActions)
  }

  /**
   * Goes through contentManager, so it can trigger content creation, and assumes the component
   * implements ComponentWithEmptyText.
   */
  override fun getEmptyText(): StatusText? {
    return (contentManager.component as ComponentWithEmptyText).emptyText
  }

  override fun getAnchor(): ToolWindowAnchor {
    return toIdeaAnchor(_model.position)
  }

  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
  }

  override fun canCloseContents(): Boolean {
    return _model.canCloseContents
  }

  override fun isSplitMode(): Boolean {
    return _model.sideTool
  }

  override fun setSplitMode(isSideTool: Boolean, runnable: Runnable?) {
  }

  override fun getReady(requestor: Any): ActionCallback {
    return ActionCallback.DONE
  }

  /**
   * A state with no value counts as Hidden, so the window is visible only when the model holds a
   * state other than Hidden.
   */
  override fun isVisible(): Boolean {
    return _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
  }

  /**
   * With shouldSkip true the result is just visibility; otherwise a hidden window is inactive and
   * a visible one asks the manager. Example: visible but not the manager's active window gives
   * false.
   */
  override fun isActive(): Boolean {
    val skip = BackendToolWindowHost.shouldSkip()
    var active = isVisible
    if (!skip) {
      if (!active) return false;

      active = ClientId.withClientId(session.clientId) {
        toolWindowManager.isActiveToolWindow(id)
      }
    }
    if (skip) return active;
    if (active) return true;
    return false;
  }

  /**
   * The forced flag is not passed on to the manager.
   */
  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.activateToolWindow(id, runnable, autoFocusContents)
    }
  }

  override fun show(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.showToolWindow(this.id)
    }
    // The runnable is queued whatever the manager did.
    callLater(runnable)
  }

  override fun hide(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.hideToolWindow(this.id, false)
    }
    callLater(runnable)
  }

  override fun remove() {
    ClientId.withClientId(session.clientId) {
      toolWindowManager.unregisterToolWindow(this.id)
    }
  }

  override fun isAutoHide(): Boolean {
    return false
  }

  override fun setAutoHide(state: Boolean) {
  }

  override fun getType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun setType(type: ToolWindowType, runnable: Runnable?) {
  }

  override fun getInternalType(): ToolWindowType {
    return ToolWindowType.DOCKED
  }

  override fun getIcon(): Icon? {
    return _icon
  }

  /**
   * An equal icon returns early and keeps the cache; a new icon is stored and the cached model
   * dropped. With shouldSkip true, _icon is left unchanged but the cache is still cleared.
   */
  override fun setIcon(icon: Icon) {
    if (!BackendToolWindowHost.shouldSkip()) {
      if (icon == _icon) return
      _icon = icon
    }
    _iconModel = null;
  }

  /**
   * When shouldProceed is false, only the cached value is returned, with no conversion. Otherwise
   * a missing cache is filled from _icon.toModel(). A null icon caches null, so the next call
   * tries again.
   */
  fun getIconModel(): IconModel? {
    if (!BackendToolWindowHost.shouldProceed()) return _iconModel;
    return _iconModel ?: (if (_icon != null) _icon?.toModel() else null).apply { _iconModel = this }
  }

  /**
   * Takes the selected content's display name, which may build the content first.
   */
  override fun getTitle(): String? {
    if (!BackendToolWindowHost.shouldProceed()) return null;
    return contentManager.selectedContent?.displayName
  }

  override fun setTitle(title: String?) {
  }

  override fun getStripeTitle(): String {
    return _model.title.text.value
  }

  /**
   * The supplier reads the model's title on each call instead of copying it.
   */
  override fun getStripeTitleProvider(): Supplier<String> {
    return Supplier { stripeTitle }
  }

  override fun setStripeTitle(stripeTitle: String) {
  }

  override fun setStripeTitleProvider(stripeTitle: Supplier<String>) {
  }

  override fun isAvailable(): Boolean {
    return _available
  }

  override fun setAvailable(value: Boolean) {
    setAvailable(value, null)
  }

  /**
   * Hides the window through the manager when it changes from available to unavailable; the
   * runnable is queued even when nothing changed.
   */
  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    if (!BackendToolWindowHost.shouldSkip() && _available != value) {
      _available = value
      if (!value) {
        this.toolWindowManager.hideToolWindow(this.id, false)
      }
    }
    callLater(runnable)
  }

  override fun setContentUiType(value: ToolWindowContentUiType, runnable: Runnable?) {
  }

  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
  }

  override fun getContentUiType(): ToolWindowContentUiType {
    return ToolWindowContentUiType.TABBED
  }

  override fun installWatcher(contentManager: ContentManager) {
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }

  override fun addContentManagerListener(listener: ContentManagerListener) {
    _contentManager.addContentManagerListener(listener)
  }

  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
  }

  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
  }

  /**
   * Follows the host tool window's setting and falls back to true when there is no host window or
   * when shouldSkip is true.
   */
  override fun isShowStripeButton(): Boolean {
    if (BackendToolWindowHost.shouldSkip()) return true;
    val backingToolWindow = toolWindowManager.getHostToolWindow(id)
    return if (backingToolWindow != null) backingToolWindow.isShowStripeButton else true
  }

  override fun setShowStripeButton(v: Boolean) {
  }

  override fun showContentPopup(inputEvent: InputEvent) {
  }


  override fun setTitleActions(actions: MutableList<out AnAction>) {
    titleActions = actions
  }

  override fun stretchWidth(value: Int) {
  }

  override fun stretchHeight(value: Int) {
  }

  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }

  /**
   * Replaces the whole group with the given actions.
   */
  override fun setTabActions(vararg actions: AnAction?) {
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }

  override fun setTabDoubleClickActions(actions: MutableList<AnAction?>) { }
}
