/*
 * Records a popup builder's choices for one client session as mutable fields that start at the
 * builder's defaults. BeListPopupContentProvider.modifySettings fills content, and
 * BackendBeAbstractPopup reads cancelCallback and popupListeners when it closes.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent

/** What a popup builder was told, kept for the client of [session]. */
class BePopupSettings(val session: ClientAppSession) {
  var content: JComponent? = null
  var title: String? = null
  var footer: JComponent? = null
  var adText: String? = null
  var pinCallback: Processor<in JBPopup>? = null
  var requestFocus = false
  var resizable = false
  var movable = false
  var dimensionServiceKey: String? = null
  var useKeyForXYLocation = false
  var rightToolbarComponent: ActiveComponent? = null
  var leftToolbarComponent: Component? = null
  var modal = false
  var minimumSize: Dimension? = null
  var cancelKeyEnabled = true
  /**
   * Returning false keeps the popup open when the client cancels; null lets it close.
   */
  var cancelCallback: Computable<Boolean>? = null
  var cancelOnClickOutside = true
  var cancelOnWindowDeactivation = true
  var cancelOnOtherWindowOpen = false
  /**
   * Null entries are skipped, and each listener gets onClosed once, since a popup closes only
   * once.
   */
  val popupListeners = mutableListOf<JBPopupListener?>()
}
