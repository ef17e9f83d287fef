/*
 * Converts Swing component state into the remote UI model's BeControl properties: visibility,
 * enablement, focus, tooltip, margins, borders, size constraints and label text with mnemonics.
 * The border and size helpers consult a BeConversionContext to skip conversion in certain
 * containers, and return the same control unchanged when nothing applies, so calls can be chained.
 * Other helpers dispatch synthetic clicks and decide whether a component sits in a modal-like
 * window by walking window owners. A private string table is unpacked once when the object
 * initializes and decoded lazily per index into a cache shared by later calls.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.center
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import org.jetbrains.annotations.Nls
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.plaf.UIResource

@Suppress("UnstableApiUsage")
internal object ComponentConverterUtil {

  // Lookup table for the per-string key of the encoded string table
  private val stringKeyTable = intArrayOf(
    53, 12, 247, 246, 161, 167, 142, 106, 22, 243,
    13, 108, 101, 65, 193, 138, 185, 240, 190, 224,
    30, 19, 202, 68, 156, 158, 137, 117, 5, 253,
    2, 229, 47, 90, 7, 179, 198, 55, 15, 87,
    200, 217, 133, 239, 143, 126, 171, 195, 236, 94,
    150, 60, 75, 61, 81, 1, 233, 206, 124, 52,
    77, 209, 136, 211, 99, 169, 107, 225, 20, 254,
    182, 74, 37, 187, 85, 250, 154, 148, 109, 105,
    201, 39, 237, 28, 58, 71, 76, 175, 219, 98,
    181, 66, 23, 192, 82, 213, 114, 231, 164, 27,
    80, 25, 3, 234, 139, 21, 45, 35, 232, 8,
    49, 168, 78, 245, 69, 48, 191, 186, 110, 120,
    222, 102, 189, 79, 29, 199, 121, 122, 255, 252,
    32, 183, 41, 31, 86, 91, 33, 93, 118, 230,
    141, 220, 178, 251, 0, 36, 57, 173, 135, 111,
    223, 159, 24, 104, 244, 241, 157, 6, 226, 197,
    248, 184, 218, 212, 125, 54, 10, 194, 113, 170,
    176, 210, 9, 221, 166, 238, 70, 165, 160, 162,
    44, 64, 115, 95, 51, 163, 152, 62, 46, 89,
    134, 155, 129, 172, 84, 4, 227, 56, 132, 42,
    88, 214, 92, 100, 180, 177, 203, 242, 235, 128,
    204, 96, 73, 131, 34, 50, 14, 127, 26, 153,
    151, 196, 119, 103, 83, 112, 215, 140, 228, 63,
    43, 40, 205, 38, 59, 145, 149, 18, 72, 144,
    67, 249, 16, 174, 97, 216, 208, 116, 146, 17,
    147, 123, 130, 11, 207, 188
  )

  // Encoded string table, unpacked once when the object is initialized
  private val encodedStrings: Array<String?> = loadEncodedStrings()
  /**
   * Cache of decoded strings, indexed like encodedStrings; each slot is filled on the first
   * decodeString call for that index and reused afterward.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(20)

  /**
   * Copies the component's visibility, enabled, focusable and tooltip state onto this control; an
   * invisible component maps to invisibleState, Hidden by default, so callers can choose another
   * ControlVisibility for hidden components.
   */
  fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  @Suppress("unused")
  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility =
    if (isVisible) ControlVisibility.Visible else invisibleState

  /**
   * True only when all four insets are exactly zero; negative values count as non-empty.
   */
  fun Insets.isEmpty(): Boolean {
    return (left == 0 && top == 0 && right == 0 && bottom == 0)
  }

  /**
   * Returns this control unchanged for all-zero insets. JBInsets values are descaled through
   * BeUtil before building the margin, while plain Insets are passed through as raw values.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    if (insets.isEmpty()) {
      return this
    }
    val margin = if (insets is JBInsets) {
      BeMarginsBuilder.margin(
        left = BeUtil.descale(insets.left),
        top = BeUtil.descale(insets.top),
        right = BeUtil.descale(insets.right),
        bottom = BeUtil.descale(insets.bottom)
      )
    }
    else {
      BeMarginsBuilder.margin(
        left = insets.left,
        top = insets.top,
        right = insets.right,
        bottom = insets.bottom
      )
    }
    return this.withMargin(margin)
  }

  /**
   * Builds a margin from the raw inset values with no descaling, unlike withMargin(Insets).
   */
  fun Insets.toBeMargin(): BeMargin =
    BeMarginsBuilder.margin(this.left, this.top, this.right, this.bottom)

  fun String.toBeLabel(): BeLabel = BeLabel(false).apply {
    this.text.set(this@toBeLabel)
  }

  /**
   * Decides which components keep their border unconverted: action toolbars and editor components
   * always, trees only inside a scroll pane, invisible components only in a tree grid. Branches
   * are checked in order, so an invisible JTree in TREE_GRID hits the JTree branch first and
   * yields false, meaning its border is still converted.
   */
  private fun doNotConvertBorder(component: Component, conversionContext: BeConversionContext): Boolean {
    return when {
      component is ActionToolbar -> true
      component is EditorComponentImpl -> true
      component is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      !component.isVisible && conversionContext == BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }


  /**
   * Checks run in a fixed order: excluded components, then a missing border, then titled borders,
   * then status bar widget borders, and finally the border's insets as a plain margin. An
   * IdeaTitledBorder becomes a BeTitledBorder that uses only the left inside inset as its inner
   * margin.
   */
  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {

    if (doNotConvertBorder(component, conversionContext)) {
      return this
    }

    val border: Border? = component.border
    if (border == null) {
      return this
    }

    if (border is IdeaTitledBorder) {
      return this.withBorder(
        BeTitledBorder(
          title = border.title,
          innerMargin = border.insideInsets.left,
          outerMargin = border.outsideInsets.toBeMargin()
        )
      )
    }

    // A NamedBorder with any other name falls through to the insets margin below.
    if (border is NamedBorder) {
      // Status bar widget borders are left unconverted
      when (border.name) {
        JBUI.CurrentTheme.StatusBar.Widget.borderName() -> return this
        JBUI.CurrentTheme.StatusBar.Widget.iconBorderName() -> return this
      }
    }

    // Insets are taken from the border for this component; JBInsets among them get descaled in
    // withMargin.
    return this.withMargin(border.getBorderInsets(component))
  }

  /**
   * Size constraints are converted only for popups and tree grids; every other context returns the
   * control unchanged.
   */
  private fun shouldConvertSizeConstraints(conversionContext: BeConversionContext): Boolean =
    when (conversionContext) {
      BeConversionContext.POPUP -> true
      BeConversionContext.TREE_GRID -> true
      else -> false
    }

  /**
   * Applies preferred, then maximum, then minimum size, each only when explicitly set on the
   * component and with both dimensions positive; for example, an explicitly set preferred size of
   * 200x0 is dropped.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (!shouldConvertSizeConstraints(conversionContext)) {
      return this
    }

    var control = this

    if (component.isPreferredSizeSet && component.preferredSize.isNotEmptySize()) {
      control = control.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }

    if (component.isMaximumSizeSet && component.maximumSize.isNotEmptySize()) {
      control = control.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }

    if (component.isMinimumSizeSet && component.minimumSize.isNotEmptySize()) {
      control = control.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }

    return control
  }

  private fun Dimension.isNotEmptySize(): Boolean {
    return width > 0 && height > 0
  }


  /**
   * Handles mnemonic information first, then writes the text: rich text receives the foreground
   * only when it is not a UIResource, labels receive plain text, and other text kinds are left
   * untouched even though processMnemonic has already set shortcutIndex.
   */
  internal fun BeAbstractText.setTextFrom(
    @Nls text: String?,
    currentForeground: Color? = null,
    mnemonicIndex: Int = -1
  ) {

    val processedText = processMnemonic(text, mnemonicIndex)

    when (this) {
      is BeRichText -> this.text.set(processedText.toRichText(currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(processedText)
      else -> return
    }
  }

  /**
   * Null text becomes empty. Text that starts, ignoring case, with the decoded prefix is returned
   * as is, and shortcutIndex is not touched.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val actualText = text.orEmpty()
    if (actualText.startsWith(decodeString(-282324780 - 6928, -282324780 - 26061, 32727368452756L.toInt()), true)) {
      return actualText
    }

    // With a negative mnemonicIndex, both the index and the cleaned text come from the mnemonic
    // marker inside the text; with an explicit index the text is kept as given and that index is
    // used directly.
    val actualIndex = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(actualText) else mnemonicIndex
    val textWithoutMnemonic = if (mnemonicIndex < 0) UIUtil.removeMnemonic(actualText) else actualText

    this.shortcutIndex.set(actualIndex)
    return textWithoutMnemonic
  }


  /**
   * Returns null for look-and-feel supplied (UIResource) colors, so only explicitly set colors are
   * forwarded.
   */
  internal fun Color?.getCustomForeground(): Color? {
    return if (this is UIResource) null else this
  }


  /**
   * Prefers controlId; when it is empty, falls back to dataId's string form, or to an empty string
   * if dataId has no value.
   */
  internal fun BeControl.getControlOrDataId(): String {
    return if (controlId.value.isEmpty()) {
      dataId.valueOrNull?.toString().orEmpty()
    } else {
      controlId.value
    }
  }

  /**
   * Dispatches a left-button synthetic click through the IDE event queue at the center of bounds,
   * or at (0,0) in component coordinates when bounds is null; clickCount is passed through
   * unchanged.
   */
  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {

    val point = bounds?.center ?: Point()
    IdeEventQueue.getInstance().dispatchEvent(
      ClickListener.SyntheticClickEvent(this, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, point.x, point.y, clickCount, false, MouseEvent.BUTTON1)
    )
  }


  /**
   * This method returns false only for the case when we definitely don't know about a custom
   * modality behaviour
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) {
      return false
    }

    // A component that is not attached to any window is treated as not modal.
    val window = SwingUtilities.getWindowAncestor(component) ?: return false

    if (isWindowOrItsAncestorModal(window)) {
      return true
    }

    // The client property must equal Boolean true; any other value falls through to the next
    // check.
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      // settings host windows are treated as modal
      return true
    }

    // Here any non-null value stored under the decoded client property key is enough.
    if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(decodeString(-116783370 - 8456, -116783370 - 15697, 113674782628540L.toInt())) != null) {
      return true
    }

    return false
  }

  /**
   * Recurses up the owner chain until it finds a modal Dialog or reaches a window without an
   * owner; for example, a non-modal window owned by a modal Dialog returns true.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    return isWindowOrItsAncestorModal(window.owner ?: return false)
  }

  /**
   * Unpacks the string table: each chunk is XORed character by character with the key combined
   * with a seven-entry mask cycled by index, then interned and stored in the next slot. The
   * character after a chunk gives the next chunk's length. After the first segment, a second
   * segment with its own key and starting length is read, and the loop returns as soon as the
   * current data is empty.
   */
  private fun loadEncodedStrings(): Array<String?> {
    val masks = intArrayOf(41, 112, 26, 69, 37, 32, 2)
    val strings = arrayOfNulls<String>(20)
    var count = 0
    var data = ""
    var chunkLength = 6
    var position = -1
    var key = 35
    var lastSegment = false
    while (true) {
      if (data.isEmpty()) return strings
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
        index++
      } while (index < chars.size)
      strings[count++] = String(chars).intern()
      position += chunkLength
      if (position < data.length) {
        chunkLength = data[position].code
        continue
      }
      if (lastSegment) {
        return strings
      }
      // second segment of the table
      data = ""
      chunkLength = 33
      position = -1
      key = 3
      lastSegment = true
    }
  }

  /**
   * The slot index is id xor key xor a constant, limited to 16 bits. On a cache miss, the first
   * character selects a shift from stringKeyTable, and the low and second bytes of seed xor key,
   * each minus that shift and wrapped into 0..255, become the starting masks for even and odd
   * positions.
   */
  private fun decodeString(id: Int, seed: Int, key: Int): String {
    val index = (id xor key xor 0x3f40) and 0xffff
    if (decodedStrings[index] == null) {
      // An index with no stored string yields an empty result, and nothing is cached for it.
      val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
      val shift = stringKeyTable[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // The mask is rotated right by three bits within a byte and XORed with the just-decoded
          // character, so each position depends on all earlier positions of the same parity.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      decodedStrings[index] = String(chars).intern()
    }
    // Non-null here because the slot was either already cached or has just been filled.
    return decodedStrings[index]!!
  }
}
