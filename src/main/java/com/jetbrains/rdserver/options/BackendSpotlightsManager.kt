package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Spotlights, in a configurable's component, the labels and buttons whose text matches the client's search filter:
 * each gets [SPOTLIGHT_KEY] set to the filter, which the host's painter highlights.
 */
class BackendSpotlightsManager(
  project: Project?,
  providers: List<() -> Map<String, Configurable>>,
  private val remoteSession: RemoteSettingsSession,
  lifetime: Lifetime,
  scope: CoroutineScope,
) {
  fun installSpotlightPainter(component: JComponent, configurable: Configurable, lifetime: Lifetime) {
    remoteSession.searchFilter.advise(lifetime) { filter ->
      for (child in descendants(component)) {
        val text = (child as? JLabel)?.text ?: (child as? AbstractButton)?.text ?: continue
        child.putClientProperty(SPOTLIGHT_KEY, filter.takeIf { it.isNotBlank() && text.contains(it, ignoreCase = true) })
      }
      component.repaint()
    }
  }

  private fun descendants(component: JComponent): Sequence<JComponent> =
    sequenceOf(component) + component.components.asSequence().filterIsInstance<JComponent>().flatMap(::descendants)

  companion object {
    const val SPOTLIGHT_KEY = "BackendSpotlightsManager.spotlight"
  }
}
