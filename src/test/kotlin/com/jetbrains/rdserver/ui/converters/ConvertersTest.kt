/*
 * Tests the conversion of Swing components into Be models through toBeModel, with TrackOptions for
 * the controller session. The new-item panel from newItemPanel is converted by
 * NewItemSimplePopupPanelConverter, which the init registers. Its text box's shortcuts and the
 * list's double click add the chosen row to the applied list. Other tests cover which list-row
 * renderer BeUIDslRendererProvider gives for each client id, and how plain components carry
 * visibility, text, border, size and clicks.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.dsl.listCellRenderer.impl.HostLcrRenderer
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.newItemPanel
import com.jetbrains.rdserver.ui.converters.custom.BeUIDslListRowRenderer
import com.jetbrains.rdserver.ui.converters.custom.BeUIDslRendererProvider
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Insets
import javax.swing.*

class ConvertersTest {
  private val options = TrackOptions(Host.controllerSession)

  init {
    // JUnit makes a new instance for each test, so the check keeps the converter from being
    // registered more than once.
    if (RdConverter.EP_NAME.extensionList.isEmpty())
      RdConverter.EP_NAME.registerExtension(RdConverter.Bean(NewItemSimplePopupPanel::class.java, NewItemSimplePopupPanelConverter()))
  }

  // applied collects what the panel applies, so a test can read the results in order.
  private fun convert(kinds: List<String>, applied: MutableList<String>) = newItemPanel(kinds, applied).toBeModel(options, Lifetime.Eternal)

  @Test
  fun `the new-item panel's text box moves the list's selection, wrapping, and Enter or a double click applies`() {
    val applied = mutableListOf<String>()
    val model = convert(listOf("Class", "Interface", "Enum"), applied)
    val textBox = model.descendants().filterIsInstance<BeTextBox>().first()
    // Starting from the first row, up wraps to the last row, Enum, and Enter applies it. Two downs
    // then wrap to Class and move on to Interface, which the double click applies.
    textBox.customShortcuts[CommonShortcuts.getMoveUp()]!!()
    textBox.customShortcuts[CommonShortcuts.ENTER]!!()
    textBox.customShortcuts[CommonShortcuts.getMoveDown()]!!()
    textBox.customShortcuts[CommonShortcuts.getMoveDown()]!!()
    model.descendants().filterIsInstance<BeBehaviorControl>().single().doubleClick.fire()
    assertEquals(listOf("Name (Enum)", "Name (Interface)"), applied)
  }

  @Test
  fun `a one-row list gives the text box alone, an empty panel a label`() {
    // With one row the converter returns the text box alone; with no rows, a label.
    assertTrue(convert(listOf("Class"), mutableListOf()) is BeTextBox)
    assertTrue(convert(emptyList(), mutableListOf()) is BeLabel)
  }

  @Test
  fun `the row renderer is the plug-in's for a remote client when switched on, else the host's`() {
    // Asks the provider for a renderer while the given client id is current.
    fun renderer(clientId: ClientId) = ClientId.withClientId(clientId) { BeUIDslRendererProvider().getLcrRenderer<String> { it.text(it.value) } }
    try {
      // isInverted is shared state; the finally resets it so other tests see it off.
      BeUIDslListRowRenderer.isInverted = true
      // Switched on, the controller gets the plug-in renderer and the local id gets the host one;
      // switched off, the controller also gets the host one.
      assertTrue(renderer(Host.controllerSession.clientId) is BeUIDslListRowRenderer)
      assertTrue(renderer(ClientId.localId) is HostLcrRenderer)
      BeUIDslListRowRenderer.isInverted = false
      assertTrue(renderer(Host.controllerSession.clientId) is HostLcrRenderer)
    } finally {
      BeUIDslListRowRenderer.isInverted = false
    }
  }

  @Test
  fun `components become models with visibility, text, titled border, sizes only in popups, and clicks at once in modal dialogs`() {
    assertEquals(ControlVisibility.Hidden, JButton("b").apply { isVisible = false }.toBeModel(options, Lifetime.Eternal).visible.value)
    assertEquals("Name:", (JLabel("Name:").toBeModel(options, Lifetime.Eternal) as BeLabel).text.value)
    val panel = JPanel().apply { border = IdeaTitledBorder("Options", 4, Insets(8, 0, 0, 0)); preferredSize = Dimension(40, 20); add(JCheckBox("On")) }
    val model = panel.toBeModel(options, Lifetime.Eternal)
    // Insets takes top, left, bottom, right, so the top inset of 8 ends up as BeMargin's second
    // value.
    assertEquals(BeTitledBorder("Options", 4, BeMargin(0, 8, 0, 0)), model.border.value)
    // In the default context the preferred size is not carried; with BeConversionContext.POPUP it
    // is.
    assertNull(model.preferredSize.value)
    assertEquals(BeSize(40, 20), panel.toBeModel(TrackOptions(Host.controllerSession, BeConversionContext.POPUP), Lifetime.Eternal).preferredSize.value)
    var clicks = 0
    val button = JButton("OK").apply { addActionListener { clicks++ } }
    val frame = JFrame().apply { contentPane.add(button) }
    (button.toBeModel(options, Lifetime.Eternal) as BeButton).click.fire()
    assertEquals(0, clicks) // queued on the EDT
    // A Swing component has a single parent, so adding the button to the dialog moves it out of
    // the frame, and the next model sees a modal dialog.
    val dialog = JDialog(frame, true).apply { contentPane.add(button) }
    (button.toBeModel(options, Lifetime.Eternal) as BeButton).click.fire()
    assertEquals(1, clicks) // in a modal dialog: at once
    dialog.dispose(); frame.dispose()
  }
}
