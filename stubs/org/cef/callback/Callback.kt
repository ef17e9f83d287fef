// Stand-in for the host platform (plain; see README).
package org.cef.callback

/** The answer channel of a page's query. */
interface CefQueryCallback {
  fun success(response: String)
  fun failure(errorCode: Int, errorMessage: String)
}

/** Tells the browser that a resource request goes on, or not. */
interface CefCallback {
  fun Continue()
  fun cancel()
}
