// Stand-in for the host platform (plain; see README).
package com.intellij.ui

import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

/** How a component goes to a remote client: the host marks components that convert well and those that must be painted. */
object RemoteTransferUIManager {
  private const val WELL_CONTROLIZABLE = "RemoteTransferUIManager.wellBeControlizable"
  private const val FORBIDDEN_IN_LUX = "RemoteTransferUIManager.beControlizationForbiddenInLux"

  @JvmStatic fun setWellBeControlizable(component: JComponent) = component.putClientProperty(WELL_CONTROLIZABLE, true)
  @JvmStatic fun isWellBeControlizable(component: JComponent): Boolean = component.getClientProperty(WELL_CONTROLIZABLE) == true
  @JvmStatic fun forbidBeControlizationInLux(component: JComponent) = component.putClientProperty(FORBIDDEN_IN_LUX, true)
  @JvmStatic fun isBeControlizationForbiddenInLux(component: JComponent): Boolean = component.getClientProperty(FORBIDDEN_IN_LUX) == true
  @JvmStatic fun isBeControlizationForbiddenInLux(editor: EditorImpl): Boolean = isBeControlizationForbiddenInLux(editor.contentComponent)
}
