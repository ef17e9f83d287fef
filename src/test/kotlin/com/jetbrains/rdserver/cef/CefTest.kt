/*
 * Exercises BackendCefMessageRouter with one fake browser and frame. Queries go to handlers in the
 * router's order, and the first handler whose predicate returns true takes the query. A pending
 * query ends through cancelPending, through removeHandler or when its caller is cancelled. Every
 * handler records its name in cancelled when the router cancels a query it took, which is how the
 * tests count cancellations. A third test fetches resources from a local example server and
 * compares a one-line summary of status, mime type, length, redirect location and body.
 */
package com.jetbrains.rdserver.cef

import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQuerySuccess
import com.jetbrains.rdserver.example.cefHandler
import com.jetbrains.rdserver.example.exampleServer
import com.jetbrains.rdserver.example.fetch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.callback.CefQueryCallback
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CefTest {
  private val browser = object : CefBrowser { override val identifier = 7 }
  private val frame = RdCefFrame("main", "", "https://localhost/", true)
  /**
   * A router is created for each test instance, so handlers added in one test never reach the
   * next.
   */
  private val router = BackendCefMessageRouter(null)
  private val cancelled = mutableListOf<String>()

  /**
   * The predicate returns true to take a query and may answer it through the callback. The cancel
   * hook appends the handler's name to cancelled.
   */
  private fun handler(name: String, takes: (String, CefQueryCallback) -> Boolean) = cefHandler(name, { cancelled += it }, takes)

  private suspend fun query(request: String) = router.handleQuery(browser, RdCefQuery(1, request, false, frame))

  @Test
  fun `queries go to the first handler that takes them`() = runBlocking {
    router.addHandler(handler("echo") { r, c -> r.startsWith("echo").also { if (it) c.success(r) } }, false)
    router.addHandler(handler("any") { r, c -> (r != "none").also { if (it) c.failure(42, "refused") } }, true)
    router.addHandler(handler("wait") { r, _ -> r == "wait" }, true)
    // Handlers added with true end up ahead of earlier ones, so the order asked is wait, any,
    // echo. As a result 'echo' is taken by 'any' and fails with 42.
    assertEquals(RdCefQueryFailure(42, "refused"), query("echo"))
    // No handler takes 'none', so the router answers with code -1 and a null message.
    assertEquals(RdCefQueryFailure(-1, null), query("none"))
    val pending = async { query("wait") }
    // The delay gives the async query time to be taken by the 'wait' handler before cancelPending
    // runs.
    delay(100)
    router.cancelPending(browser, null)
    // A cancelled query comes back as code -1 with an empty message, unlike the null message of a
    // query no handler took.
    assertEquals(RdCefQueryFailure(-1, ""), pending.await())
    assertEquals(listOf("wait"), cancelled)
  }

  @Test
  fun `first answer wins, a removed handler or cancelled caller cancels`() = runBlocking {
    // The handler answers twice, but only the success reaches the caller and the later failure is
    // dropped.
    router.addHandler(handler("echo") { r, c -> r.startsWith("echo").also { if (it) { c.success(r); c.failure(1, "late") } } }, false)
    assertEquals(RdCefQuerySuccess("echo 1"), query("echo 1"))
    val waiting = handler("wait") { r, _ -> r == "wait" }
    router.addHandler(waiting, false)
    val pending = async { query("wait") }
    delay(100)
    // removeHandler returns true for a handler that was present, and it cancels the query that
    // handler still holds.
    assertTrue(router.removeHandler(waiting))
    assertEquals(RdCefQueryFailure(-1, ""), pending.await())
    router.addHandler(waiting, false)
    val caller = async { query("wait") }
    delay(100)
    caller.cancel()
    // Cancelling the caller makes await throw CancellationException. It also cancels the handler's
    // query, which adds the second 'wait' entry.
    assertThrows<CancellationException> { runBlocking { caller.await() } }
    assertEquals(listOf("wait", "wait"), cancelled)
  }

  @Test
  fun `resources are fetched through a URL connection`() {
    val server = exampleServer()
    try {
      // The port is read back from the server's address instead of being fixed here.
      val base = "http://127.0.0.1:${server.address.port}"
      // Length 10 is the character count of the body 'GET guest ', which carries the method and
      // the X-User header value.
      assertEquals("status=200 mime=text/plain length=10 location=null body='GET guest '", fetch(CefRequest("$base/hello", headers = mapOf("X-User" to "guest"))))
      // The two post-data elements arrive joined as 'ab'. With no X-User header the body shows
      // null, giving 12 characters in all.
      assertEquals("status=200 mime=text/plain length=12 location=null body='POST null ab'",
                   fetch(CefRequest("$base/echo", "POST", postData = CefPostData(listOf("a".toByteArray(), "b".toByteArray())))))
      assertEquals("status=404 mime=text/plain length=0 location=null body=''", fetch(CefRequest("$base/missing")))
      // The redirect is not followed: the 302 and its location come back as they are.
      assertEquals("status=302 mime=text/plain length=0 location=/hello body=''", fetch(CefRequest("$base/old")))
      // A request whose text is not a URL yields 'refused' instead of a status line.
      assertEquals("refused", fetch(CefRequest("no url")))
    }
    finally {
      // This runs in finally, so the server is stopped even when an assertion fails.
      server.stop(0)
    }
  }
}
