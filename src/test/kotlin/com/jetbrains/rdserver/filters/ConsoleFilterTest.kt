/*
 * Tests how console filters run for the client. applyFilterAsClient sends text and a FilterKind
 * through the controller project session and gets back hyperlink and highlighter models with
 * offsets into the whole text. A navigate event on the protocol model follows a hyperlink. The
 * ranges helper renders each result as its model class, the external name of its key and the text
 * it covers. The companion's lazy stackTraceFilter registers a stack trace filter only once, which
 * lets the kind test tell the two sets of filters apart.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.example.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Color
import java.util.concurrent.TimeUnit

class ConsoleFilterTest {
  private val session = Host.controllerProjectSession

  private fun ranges(text: String, kind: FilterKind = FilterKind.All) =
    applyFilterAsClient(session, text, kind).map { "${it.javaClass.simpleName} ${it.key.externalName} ${text.substring(it.start, it.end)}" }

  @Test
  fun `the client gets hyperlinks and highlights at their offsets in the whole text`() {
    assertEquals(listOf("FilterHyperlinkModel HYPERLINK_ATTRIBUTES src/Main.kt:12", "FilterHighlighterModel CONSOLE_ERROR_OUTPUT ERROR"), ranges(exampleConsoleText))
    assertEquals(emptyList<String>(), ranges("nothing\nto see"))
  }

  @Test
  fun `clicking a hyperlink navigates it on the UI thread`() {
    // navigations is shared between tests, so it is cleared before waiting for this click.
    navigations.clear()
    val link = applyFilterAsClient(session, exampleConsoleText).filterIsInstance<FilterHyperlinkModel>().single()
    session.protocolModel.filterProviderModel.navigate.fire(FilterNavigationContext(exampleConsoleText, FilterKind.All, link))
    // poll waits up to 10 seconds, and the entry records whether navigation ran on the UI thread.
    assertEquals("src/Main.kt:12 (UI thread: true)", navigations.poll(10, TimeUnit.SECONDS))
  }

  @Test
  fun `the kind picks the filters, and items are kept only with a key the client can show`() {
    // Reading the lazy property registers the filter on first access only, and later reads reuse
    // it.
    stackTraceFilter
    val text = "STACK ERROR"
    // The Console kind leaves out the stack trace filter, so only the ERROR highlight remains.
    assertEquals(listOf("FilterHighlighterModel CONSOLE_ERROR_OUTPUT ERROR"), ranges(text, FilterKind.Console))
    // The StackTrace kind keeps both links. The pink highlight has no key the client can show, so
    // it is dropped.
    assertEquals(listOf("FilterHyperlinkModel FOLLOWED_HYPERLINK_ATTRIBUTES STACK", "FilterHyperlinkModel CONSOLE_ERROR_OUTPUT STACK"),
                 ranges(text, FilterKind.StackTrace))
    // All kinds together give three items: the two stack trace links plus the ERROR highlight.
    assertEquals(3, ranges(text).size)
  }

  private companion object {
    /** Marks "STACK" thrice: a followed link, a link with a known look, and a highlight of a look no key has. */
    val stackTraceFilter by lazy {
      AnalyzeStacktraceUtil.EP_NAME.registerExtension(Filter { line, end ->
        val start = end - line.length + line.indexOf("STACK")
        // start is the line's offset in the whole text plus the index of STACK. For 'STACK ERROR'
        // ending at 11, start is 11 - 11 + 0 = 0. With no STACK, indexOf gives -1, start falls
        // below the line and null is returned.
        if (start < end - line.length) null else Filter.Result(listOf(
          Filter.ResultItem(start, start + 5, FileLink("a"), followedHyperlinkAttributes = TextAttributes(Color.GRAY)),
          Filter.ResultItem(start, start + 5, FileLink("b"), consoleErrorAttributes),
          Filter.ResultItem(start, start + 5, null, TextAttributes(Color.PINK)),
        ))
      })
    }
  }
}
