/*
 * Serves console filtering for a client project session over a protocol model, binding a
 * navigation signal and an apply-filter call once on the UI thread after construction. An
 * apply-filter request runs the chosen stack-trace and console filters over the sent text in a
 * non-blocking read action, turns each result item into a highlighter or hyperlink model with an
 * id from a shared counter, and completes an RdTask with the list. A navigation request reruns the
 * same filters over the same text, finds the item whose model equals the received hyperlink, and
 * navigates on the UI thread. A companion holds string tables that are decoded lazily and cached
 * by slot.
 */
package com.jetbrains.rdserver.filters

import com.intellij.execution.filters.CompositeFilter
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.ApplyFilterContext
import com.jetbrains.rd.ide.model.FilterHighlighterModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FilterNavigationContext
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.toModel

class BackendConsoleFilterHost(private val session: ClientProjectSession) : LifetimedService() {
  /**
   * Shared by all apply-filter requests for this service and incremented once per result item, so
   * each request gets a fresh run of ids.
   */
  private var idCounter = 0L

  init {
    // Binding is deferred to the UI thread and ends with the service lifetime.
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  internal fun bindWithModel() {
    val filterProvider = session.protocolModel.filterProviderModel

    filterProvider.navigate.advise(serviceLifetime) { context ->
      navigate(context)
    }

    // Sets the handler for the protocol call and returns its task, which completes in the
    // background.
    filterProvider.applyFilter.set { lifetime, context ->
      applyFilter(lifetime, context)
    }
  }

  private fun calculateItems(text: String, filterKind: FilterKind): MutableList<Filter.ResultItem> {
    // A read-only in-memory document gives the filters line offsets for the raw text without
    // opening an editor.
    val document = DocumentImpl(text, true).apply { setReadOnly(true) }
    val filter = createFilter(filterKind)
    val items = mutableListOf<Filter.ResultItem>()
    for (i in 0 until document.lineCount) {
      val start = document.getLineStartOffset(i)
      val line = EditorHyperlinkSupport.getLineText(document, i, true)
      // end is the absolute offset where this line ends in the whole text, so item offsets are
      // document-wide; for "ab\ncd", the second line starts at 3 and end is 5.
      val end = start + line.length
      val filterResult = filter.applyFilter(line, end)
      if (filterResult != null) {
        items.addAll(filterResult.resultItems)
      }
    }

    if (filter.shouldRunHeavy()) {
      filter.applyHeavyFilter(document, 0, 0) {
        items.addAll(it.resultItems)
      }
    }

    return items
  }

  private fun createFilter(filterKind: FilterKind): CompositeFilter {
    val project = session.project
    // All enables both groups; the stack-trace filters come first in the composite.
    val needsStackTrace = filterKind == FilterKind.StackTrace || filterKind == FilterKind.All
    val needsConsole = filterKind == FilterKind.Console || filterKind == FilterKind.All

    val stackTraceFilters =
      if (needsStackTrace) AnalyzeStacktraceUtil.EP_NAME.getExtensions(project) else emptyList()
    val consoleFilters =
      if (needsConsole) ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap {
        it.getDefaultFilters(project).toList()
      }
      else emptyList()

    return CompositeFilter(project, stackTraceFilters + consoleFilters)
  }

  private fun createModel(item: Filter.ResultItem, id: Long): FilterHighlighterModelBase? {
    val scheme = EditorColorsManager.getInstance().globalScheme
    // Followed-hyperlink attributes always map to the followed key; otherwise the key is looked up
    // from the item's attributes and may be null.
    val colors = item.takeIf { it.followedHyperlinkAttributes != null }?.let { CodeInsightColors.FOLLOWED_HYPERLINK_ATTRIBUTES } ?: tryRecoverKey(scheme, item.highlightAttributes)

    val hyperlinkInfo = item.hyperlinkInfo

    if (hyperlinkInfo == null) {
      // A plain highlight with no known color key has nothing to send, so it is logged and
      // dropped, and mapNotNull skips it.
      if (colors == null) {
        LOG.warn(decodeString(-838657044, 838650404, 838660608) + item.highlightAttributes)
        return null
      }

      val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(colors)
      return FilterHighlighterModel(colors.toModel(), id, properties, item.highlightStartOffset, item.highlightEndOffset)
    }
    else {
      val includesOccurenceNavigation = hyperlinkInfo.includeInOccurenceNavigation()
      // A hyperlink with no recovered key falls back to the default hyperlink key.
      val resultColors = colors ?: CodeInsightColors.HYPERLINK_ATTRIBUTES
      val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(resultColors)
      return FilterHyperlinkModel(includesOccurenceNavigation, resultColors.toModel(), id, properties, item.highlightStartOffset, item.highlightEndOffset)
    }
  }

  private fun navigate(context: FilterNavigationContext) {
    ReadAction.nonBlocking<Filter.ResultItem?> {
      // The recomputed model uses the received hyperlink's own id, so the match depends only on
      // the other fields, such as the range and colors.
      calculateItems(context.text, context.filterKind).find { createModel(it, context.hyperlink.id) == context.hyperlink }
    }.expireWhen {
      serviceLifetime.isNotAlive
    }.withDocumentsCommitted(session.project)
      .finishOnUiThread(ModalityState.any()) {
        // Nothing happens when no item matched or the item carries no hyperlink info.
        it?.hyperlinkInfo?.navigate(session.project)
      }
      .submit(AppExecutorUtil.getAppExecutorService())
  }

  private fun applyFilter(lifetime: Lifetime, context: ApplyFilterContext): RdTask<List<FilterHighlighterModelBase>> {
    val task = RdTask<List<FilterHighlighterModelBase>>()
    ReadAction.nonBlocking {
      task.set(
        runCatching {
          // Any failure in filtering is logged and the task gets an empty list instead.
          calculateItems(context.text, context.filterKind).mapNotNull { createModel(it, idCounter++) }
        }.getOrLogException(LOG) ?: emptyList()
      )
    }.expireWhen {
      // Expiry is tied to the service lifetime, not to the request lifetime.
      serviceLifetime.isNotAlive
    }.withDocumentsCommitted(session.project)
      .submit(AppExecutorUtil.getAppExecutorService())

    return task
  }

  companion object {
    /**
     * Seven per-position keys used in a cycle by readChunks.
     */
    private val CHUNK_KEYS = intArrayOf(116, 101, 123, 1, 83, 57, 61)

    /**
     * Indexed by the low byte of an encoded string's first char to get the shift that decodeString
     * subtracts from both key bytes.
     */
    private val SHIFT_TABLE = intArrayOf(
      116, 105, 91, 181, 165, 178, 193, 44, 228, 93,
      115, 248, 135, 52, 74, 236, 4, 207, 103, 92,
      242, 204, 167, 188, 128, 176, 82, 244, 75, 50,
      130, 7, 18, 163, 41, 131, 117, 250, 127, 157,
      133, 189, 122, 174, 234, 142, 22, 68, 34, 106,
      10, 118, 231, 31, 161, 159, 49, 80, 21, 113,
      154, 220, 214, 26, 94, 153, 191, 134, 143, 13,
      186, 111, 252, 15, 78, 145, 3, 182, 138, 223,
      194, 71, 2, 203, 59, 19, 156, 72, 63, 206,
      233, 243, 55, 29, 84, 126, 87, 254, 140, 89,
      195, 149, 222, 132, 164, 35, 14, 67, 112, 183,
      107, 46, 88, 198, 226, 20, 47, 215, 148, 146,
      114, 147, 235, 53, 199, 79, 141, 162, 108, 62,
      129, 12, 219, 247, 119, 64, 251, 212, 208, 99,
      166, 86, 175, 110, 177, 192, 180, 0, 172, 109,
      28, 160, 185, 36, 30, 229, 11, 201, 179, 200,
      232, 187, 225, 221, 32, 121, 205, 9, 168, 173,
      217, 211, 23, 54, 255, 56, 170, 210, 216, 16,
      139, 90, 73, 218, 144, 85, 120, 213, 152, 224,
      51, 65, 125, 40, 101, 253, 124, 33, 171, 190,
      17, 184, 237, 8, 6, 202, 150, 104, 66, 38,
      97, 155, 241, 69, 169, 60, 57, 239, 197, 77,
      48, 238, 39, 76, 70, 43, 45, 24, 95, 230,
      196, 81, 227, 246, 158, 37, 102, 249, 100, 58,
      5, 27, 245, 1, 136, 25, 96, 123, 240, 98,
      209, 83, 137, 61, 42, 151
    )

    // Strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(11).also { strings ->
      val next = readChunks("", 7, 71, strings, 0)
      // The second call starts at the index the first returned, so both blobs fill one array in
      // order.
      readChunks("", 19, 105, strings, next)
    }

    /**
     * Cache parallel to encodedStrings, so each slot is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(11)

    private val LOG = logger<BackendConsoleFilterHost>()

    // Each blob holds chunks, every chunk after the first is preceded by its length
    private fun readChunks(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var offset = 0
      var length = firstLength
      if (blob.isEmpty()) return index
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (seed xor CHUNK_KEYS[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return index
        // The char after a chunk holds the next chunk's length as its code and is skipped.
        length = blob[offset].code
        offset++
      }
    }

    private fun decodeString(key: Int, mix: Int, seed: Int): String {
      // Only the low 16 bits of the combined key select the slot.
      val slot = (key xor seed xor 0xffffe9e9.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // A slot past the array or with no encoded text yields an empty result that is not cached.
      val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = mix xor seed
      // The low byte of mix xor seed seeds the even-position key and the second byte seeds the odd
      // key, each minus the shift and wrapped into 0..255.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // xor and and bind left to right, so the new key is the old key rotated right by 3
          // within 8 bits, XORed with the decoded char, then masked: key 0x10 with decoded char
          // 0x61 gives (0x202 xor 0x61) and 0xff = 0x63.
          even = ((even ushr 3) or (even shl 5)) xor chars[j].code and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = ((odd ushr 3) or (odd shl 5)) xor chars[j].code and 0xff
        }
      }
      // The result is interned and stored so later calls with the same slot return the cached
      // string.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
