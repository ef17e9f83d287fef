// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.GenericListComponentUpdater
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.ui.JBSplitter
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.Processor
import com.intellij.util.messages.Topic
import com.intellij.util.ui.PositionTracker
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Rectangle
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer

/** A popup window. */
interface JBPopup : Disposable

class LightweightWindowEvent @JvmOverloads constructor(val source: Any, val isOk: Boolean = false)

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}

interface IPopupChooserBuilder<T> {
  fun createPopup(): JBPopup
}

/** Builds the host's popup over a list, table or tree; here it keeps only what its getters give back. */
open class PopupChooserBuilder<T> private constructor(private val chooserComponent: JComponent) : IPopupChooserBuilder<T> {
  constructor(table: JTable) : this(table as JComponent)
  constructor(list: JList<T>) : this(list as JComponent)
  constructor(tree: JTree) : this(tree as JComponent)

  private var namer: Function<in T, String>? = null
  private var visibleRowCount = 15
  private var autoselectOnMouseMove = true
  private var autoPackHeightOnFiltering = true

  /**
   * Each setter that only returns this ignores its argument, unlike the platform's builder, which
   * applies it to the popup it creates. Only the namer, the visible row count and the flags for
   * mouse-move autoselect and for packing height on filtering are kept. createPopup gives a popup
   * that shows nothing and whose dispose does nothing.
   */
  open fun setTitle(title: String): PopupChooserBuilder<T> = this
  /**
   * The callback is dropped, so choosing an item never calls it here.
   */
  open fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T> = this
  open fun setItemsChosenCallback(callback: Consumer<in Set<T>>): IPopupChooserBuilder<T> = this
  open fun setItemChosenCallback(runnable: Runnable): PopupChooserBuilder<T> = this
  open fun setSouthComponent(cmp: JComponent): PopupChooserBuilder<T> = this
  open fun setCouldPin(callback: Processor<in JBPopup>?): PopupChooserBuilder<T> = this
  open fun setRequestFocus(requestFocus: Boolean): PopupChooserBuilder<T> = this
  open fun setResizable(forceResizable: Boolean): PopupChooserBuilder<T> = this
  open fun setMovable(forceMovable: Boolean): PopupChooserBuilder<T> = this
  open fun setDimensionServiceKey(key: String?): PopupChooserBuilder<T> = this
  open fun setUseDimensionServiceForXYLocation(use: Boolean): PopupChooserBuilder<T> = this
  open fun setCommandButton(commandButton: ActiveComponent): PopupChooserBuilder<T> = this
  open fun setModalContext(modalContext: Boolean): PopupChooserBuilder<T> = this
  open fun setMinSize(dimension: Dimension?): PopupChooserBuilder<T> = this
  open fun registerKeyboardAction(keyStroke: KeyStroke?, actionListener: ActionListener?): PopupChooserBuilder<T> = this
  open fun setCancelKeyEnabled(enabled: Boolean): PopupChooserBuilder<T> = this
  open fun setCancelCallback(callback: Computable<Boolean>?): PopupChooserBuilder<T> = this
  open fun setCancelOnClickOutside(cancelOnClickOutside: Boolean): PopupChooserBuilder<T> = this
  open fun setSettingButton(button: Component?): PopupChooserBuilder<T> = this
  open fun addListener(listener: JBPopupListener?): PopupChooserBuilder<T> = this
  open fun setFilteringEnabled(namer: Function<Any, String>?): PopupChooserBuilder<T> = this
  open fun setNamerForFiltering(namer: Function<in T, String>?): PopupChooserBuilder<T> = also { this.namer = namer }
  open fun setFilterAlwaysVisible(state: Boolean): PopupChooserBuilder<T> = this
  open fun setAutoSelectIfEmpty(autoSelect: Boolean): PopupChooserBuilder<T> = this
  open fun setSelectionMode(selection: Int): IPopupChooserBuilder<T> = this
  open fun setSelectedValue(preselection: T, shouldScroll: Boolean): IPopupChooserBuilder<T> = this
  open fun setItemSelectedCallback(c: Consumer<in T>?): IPopupChooserBuilder<T> = this
  open fun setFont(f: Font?): IPopupChooserBuilder<T> = this
  open fun setRenderer(renderer: ListCellRenderer<in T>?): IPopupChooserBuilder<T> = this
  /** The host's own popup. */
  override fun createPopup(): JBPopup = object : JBPopup { override fun dispose() {} }
  open fun getBackgroundUpdater(): GenericListComponentUpdater<T>? = null
  open fun withHintUpdateSupply(): IPopupChooserBuilder<T> = this
  open fun addAdditionalChooseKeystroke(keyStroke: KeyStroke?): PopupChooserBuilder<T> = this
  open fun setContentSplitter(splitter: JBSplitter): PopupChooserBuilder<T> = this
  open fun setAdText(ad: String?): PopupChooserBuilder<T> = this
  open fun setAccessibleName(title: String?): IPopupChooserBuilder<T> = this
  open fun getVisibleRowCount(): Int = visibleRowCount
  open fun setVisibleRowCount(visibleRowCount: Int): IPopupChooserBuilder<T> = also { this.visibleRowCount = visibleRowCount }
  open fun setCloseOnEnter(closeOnEnter: Boolean): PopupChooserBuilder<T> = this
  open fun setFocusOwners(focusOwners: Array<out Component>): PopupChooserBuilder<T> = this
  open fun setAdText(ad: String?, alignment: Int): PopupChooserBuilder<T> = this
  open fun getItemsNamer(): Function<in T, String>? = namer
  open fun getChooserComponent(): JComponent = chooserComponent
  open fun setEastComponent(cmp: JComponent): PopupChooserBuilder<T> = this
  open fun setAlpha(alpha: Float): PopupChooserBuilder<T> = this
  open fun setMayBeParent(mayBeParent: Boolean): PopupChooserBuilder<T> = this
  open fun getPreferableFocusComponent(): JComponent = chooserComponent
  protected open fun addCenterComponentToContentPane(contentPane: JPanel?, component: JComponent?) { if (component != null) contentPane?.add(component) }
  open fun setAutoselectOnMouseMove(doAutoSelect: Boolean): PopupChooserBuilder<T> = also { autoselectOnMouseMove = doAutoSelect }
  open fun isAutoselectOnMouseMove(): Boolean = autoselectOnMouseMove
  open fun setCancelOnWindowDeactivation(cancelOnWindowDeactivation: Boolean): PopupChooserBuilder<T> = this
  open fun setCancelOnOtherWindowOpen(cancelOnWindow: Boolean): IPopupChooserBuilder<T> = this
  open fun setAutoPackHeightOnFiltering(autoPackHeightOnFiltering: Boolean): IPopupChooserBuilder<T> = also { this.autoPackHeightOnFiltering = autoPackHeightOnFiltering }
  open fun isAutoPackHeightOnFiltering(): Boolean = autoPackHeightOnFiltering
}

/** A balloon hint. */
interface Balloon : Disposable {
  enum class Position { below, above, atLeft, atRight }

  fun show(target: RelativePoint?, preferredPosition: Position?)
  fun show(pane: JLayeredPane?)
  fun showInCenterOf(component: JComponent?)
  fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Position?)
  fun getPreferredSize(): Dimension
  fun setBounds(bounds: Rectangle?)
  fun addListener(listener: JBPopupListener)
  fun hide()
  fun hide(ok: Boolean)
  fun setAnimationEnabled(enabled: Boolean)
  fun wasFadedIn(): Boolean
  fun wasFadedOut(): Boolean
  fun isDisposed(): Boolean
  fun setTitle(title: String?)
  fun revalidate()
  fun revalidate(tracker: PositionTracker<Balloon>)
}

/** Told on the application's message bus when a balloon is shown. */
interface BalloonListener {
  fun balloonShown(balloon: Balloon)

  companion object {
    @JvmField val TOPIC: Topic<BalloonListener> = Topic.create("balloon shown", BalloonListener::class.java)
  }
}
