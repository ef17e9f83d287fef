package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback

/** A query cancelled by the router (its handler removed, or its pending queries cancelled), not by the caller. */
class OurCancellationException(message: String) : CancellationException(message)

/** The callback a handler answers a query of [browser] through; the first completion wins. */
class CompletableCefQueryCallback(val browser: CefBrowser) : CefQueryCallback {
  private val result = CompletableDeferred<Result<RdCefQueryResponse>>()

  override fun success(response: String) {
    result.complete(Result.success(RdCefQuerySuccess(response)))
  }

  override fun failure(errorCode: Int, errorMessage: String) {
    result.complete(Result.success(RdCefQueryFailure(errorCode, errorMessage)))
  }

  fun cancel(message: String) {
    result.complete(Result.failure(OurCancellationException(message)))
  }

  /** The handler's answer; throws [OurCancellationException] when the query was cancelled. */
  suspend fun await(): RdCefQueryResponse = result.await().getOrThrow()
}

/** The browser-side frame of a query's frame model. */
fun fromModel(frame: RdCefFrame): CefFrame = object : CefFrame {
  override val identifier = frame.identifier
  override val name = frame.name
  override val url = frame.url
  override val isMain = frame.isMain
  override fun toString() = "CefFrame($identifier, $url)"
}
