/*
 * Converts a Swing component tree into the client's control models and links them back while the
 * lifetime lasts. toBeModel takes a registered converter or the standard conversion, then applies
 * shared properties, border and sizes. The standard conversion recurses into scroll panes and
 * containers, so each nested JComponent passes through toBeModel again.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withBorder
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.withSizeConstraints
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.text.JTextComponent

/**
 * The client's model of this component, kept in sync with it while [lifetime] lives: a registered [RdConverter]
 * for its class if there is one, else the standard conversion; then its shared properties, border and sizes.
 */
fun JComponent.toBeModel(options: TrackOptions, lifetime: Lifetime): BeControl {
  // Beans are tried in extension list order and the first non-null result wins, so an earlier Bean
  // for a superclass shadows a later one for a subclass.
  val control = RdConverter.EP_NAME.extensionList.firstNotNullOfOrNull { it.convertIfMatches(this, options, lifetime) }
                ?: convertStandard(options, lifetime)
  control.initDefaultProperties(this)
  // Border and size constraints read the conversion context, so a component under a scroll pane,
  // converted with SCROLL_PANE, can come out differently from the same component elsewhere.
  return control.withBorder(this, options.conversionContext).withSizeConstraints(this, options.conversionContext)
}

/**
 * A scroll pane is replaced by its view, converted in the SCROLL_PANE context, or by an empty grid
 * when the view is not a JComponent. Any other unmatched component becomes a grid of its
 * JComponent children, and other children are dropped.
 */
private fun JComponent.convertStandard(options: TrackOptions, lifetime: Lifetime): BeControl = when (this) {
  is JLabel -> BeLabel().also { it.setTextFrom(text, foreground, displayedMnemonicIndex) }
  is AbstractButton -> BeButton().also { model ->
    model.text.set(text.orEmpty())
    // a modal window runs its own event loop: the click is done at once there, else queued on the EDT
    model.click.advise(lifetime) {
      if (ComponentConverterUtil.isComponentInModalWindowLikeContext(this)) doClick()
      else ApplicationManager.getApplication().invokeLater { doClick() }
    }
  }
  is JTextComponent -> BeTextBox().also { model ->
    model.text.set(text.orEmpty())
    // Only a value that differs is written, so the component's own text coming back changes
    // nothing.
    model.text.advise(lifetime) { if (it != text) text = it }
  }
  is JList<*> -> BeTreeGrid().also { grid ->
    for (index in 0 until model.size) {
      // Line texts are the elements' toString at conversion time; later list changes do not reach
      // the model, and only selection flows back.
      val line = BeTreeGridLine(model.getElementAt(index).toString())
      line.isSelected.set(isSelectedIndex(index))
      // Selecting a line on the client makes it the list's single selected index; a deselection is
      // not passed on.
      line.isSelected.advise(lifetime) { if (it) selectedIndex = index }
      grid.fakeRoot.children.add(line)
    }
  }
  is JScrollPane -> (viewport.view as? JComponent)?.toBeModel(TrackOptions(options.session, BeConversionContext.SCROLL_PANE), lifetime)
                    ?: BeGrid(emptyList())
  else -> BeGrid(components.filterIsInstance<JComponent>().map { it.toBeModel(options, lifetime) })
}
