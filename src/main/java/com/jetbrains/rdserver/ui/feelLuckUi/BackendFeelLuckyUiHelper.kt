package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service

/** What started a UI interaction on the host (an intention, for instance). */
interface FeelLuckyUiMarker

/**
 * A client's session service: tells the UI that appears on the host which interaction started it
 * ([currentMarker]) and whether a component popup may be shown as it is ([isComponentPopupAllowed]).
 */
class BackendFeelLuckyUiHelper(val session: ClientAppSession) {
  private val marker = ThreadLocal<FeelLuckyUiMarker?>()
  private val componentPopupAllowed = ThreadLocal<Boolean>()

  val currentMarker: FeelLuckyUiMarker? get() = marker.get()
  val isComponentPopupAllowed: Boolean get() = componentPopupAllowed.get() == true

  fun <T> executeWithUiInteractionMarker(uiMarker: FeelLuckyUiMarker, block: () -> T): T =
    withValue(marker, uiMarker, block)

  fun <T> allowComponentPopup(block: () -> T): T = withValue(componentPopupAllowed, true, block)

  private fun <V, T> withValue(local: ThreadLocal<V>, value: V, block: () -> T): T {
    val old = local.get()
    local.set(value)
    try {
      return block()
    }
    finally {
      local.set(old)
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper = session.service()
  }
}
