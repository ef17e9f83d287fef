package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.BePopupPosition
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionPointContext

/** Where on the client a popup of the host is placed. */
object BeBackendContextProvider {
  /** At the point's place on the screen. */
  fun getPointContext(session: ClientAppSession, point: RelativePoint, position: BePopupPosition?): BePopupPositionContext? {
    val screenPoint = point.screenPoint
    return BePopupPositionPointContext(screenPoint.x, screenPoint.y, position)
  }
}
