package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.jetbrains.rdserver.ui.popup.settings.BeListPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings

/** The popup a client shows, built from the settings kept for it and the content it lists. */
internal class BackendBeAbstractPopup(val settings: BePopupSettings, contentProvider: BeListPopupContentProvider<*>) : JBPopup {
  var contentProvider: BeListPopupContentProvider<*> = contentProvider
    private set
  var isDisposed = false
    private set

  fun setPopupContentProvider(provider: BeListPopupContentProvider<*>) {
    contentProvider = provider
  }

  /** The client chose the selected items: they reach the callbacks, and the popup closes. */
  fun chooseSelected() {
    contentProvider.chooseSelected()
    close(true)
  }

  /** The client cancelled the popup: it closes unless the cancel callback refuses. */
  fun cancel() {
    if (settings.cancelCallback?.compute() == false) return
    close(false)
  }

  private fun close(isOk: Boolean) {
    if (isDisposed) return
    isDisposed = true
    settings.popupListeners.forEach { it?.onClosed(LightweightWindowEvent(this, isOk)) }
  }

  override fun dispose() = close(false)
}
