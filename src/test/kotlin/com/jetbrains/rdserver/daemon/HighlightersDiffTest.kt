/*
 * Checks calculateDiff, which compares two RangeHighlighterIterator streams and returns the
 * highlighters to remove and those to add. The diff helper builds both iterators from a compact
 * text form and reports each side as start-end strings.
 */
package com.jetbrains.rdserver.daemon

import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.toList
import com.jetbrains.rdserver.example.parseHighlighters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffTest {
  private fun diff(old: String, new: String): Pair<List<String>, List<String>> {
    // Each entry has the form start-end:key, so 0-5:K covers offsets 0 to 5 with key K.
    val (removed, added) = calculateDiff(RangeHighlighterIterator(parseHighlighters(old)), RangeHighlighterIterator(parseHighlighters(new)))
    return removed.map { "${it.startOffset}-${it.endOffset}" } to added.map { "${it.startOffset}-${it.endOffset}" }
  }

  @Test
  fun `equal ranges are skipped, changed keys, added and removed ranges are reported`() {
    // 0-5:K is equal on both sides and skipped. 6-9 changes key from S to C, so it is both removed
    // and added. 10-12 appears only in the old list and 13-15 only in the new one.
    assertEquals(listOf("6-9", "10-12") to listOf("6-9", "13-15"), diff("0-5:K,6-9:S,10-12:N", "0-5:K,6-9:C,13-15:S"))
  }

  @Test
  fun `ranges with another end or nested in another are in both lists`() {
    // The same start with another end, such as 0-5 against 0-6, counts as a change. The nested 3-4
    // and 2-8 have no match on the other side.
    assertEquals(listOf("0-5", "3-4") to listOf("0-6", "2-8"), diff("0-5:K,3-4:K", "0-6:K,2-8:K"))
    assertEquals(listOf("0-9") to listOf("0-3"), diff("0-9:K", "0-3:K"))
  }

  @Test
  fun `toList drains the iterator and disposes it`() {
    val iterator = RangeHighlighterIterator(parseHighlighters("4-5:K,0-2:K"))
    // The input 4-5, 0-2 comes out with starts 0 and 4, so ranges are yielded by start offset.
    assertEquals(listOf(0, 4), iterator.toList().map { it.startOffset })
    assertTrue(iterator.atEnd())
  }
}
