// Stand-in for the host platform (plain; see README).
package org.cef.browser

import org.cef.handler.CefMessageRouterHandler

/** A browser instance, known by its id. */
interface CefBrowser {
  val identifier: Int
}

/** A frame of a page. */
interface CefFrame {
  val identifier: String
  val name: String
  val url: String
  val isMain: Boolean
}

abstract class CefMessageRouter(config: CefMessageRouterConfig?) {
  abstract fun dispose()
  abstract fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean
  abstract fun removeHandler(handler: CefMessageRouterHandler): Boolean
  abstract fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?)

  class CefMessageRouterConfig
}
