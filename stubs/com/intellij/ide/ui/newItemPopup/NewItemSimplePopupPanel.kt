// Stand-in for the host platform (plain; see README).
package com.intellij.ide.ui.newItemPopup

import com.intellij.util.Consumer
import java.awt.event.InputEvent
import javax.swing.JPanel

/** The "new item" popup's panel: a name field, maybe a list of kinds; [applyAction] creates the item. */
open class NewItemSimplePopupPanel : JPanel() {
  var applyAction: Consumer<InputEvent?> = Consumer {}
}
