package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * The model of [component] transferred directly to [session]'s client while [lifetime] lives. A component in no
 * window is hosted in a (hidden) one, inside [dataProviderComponent] when given so that it gets that one's data.
 */
fun createDirectTransferComponent(
  lifetime: Lifetime,
  session: ClientAppSession,
  component: JComponent,
  dataProviderComponent: JComponent? = null,
): BeControl {
  if (SwingUtilities.getWindowAncestor(component) == null) {
    val host = dataProviderComponent ?: JPanel()
    if (SwingUtilities.getWindowAncestor(host) == null) {
      host.layout = BoxLayout(host, BoxLayout.Y_AXIS)
      JDialog().apply { contentPane.add(host, BorderLayout.CENTER) }
    }
    host.add(component)
    lifetime.onTermination {
      host.remove(component)
      if (host.componentCount == 0) SwingUtilities.getWindowAncestor(host)?.dispose()
    }
  }
  return component.toBeModel(TrackOptions(session, BeConversionContext.LUX), lifetime)
}
