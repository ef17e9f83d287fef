/*
 * A cursor over highlighters, with one implementation backed by a list that is sorted once on
 * creation. Callers read start, end, current and keys while atEnd is false, calling advance
 * between reads.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/** Walks highlighters in the order of their ranges. */
interface THighlighterIterator<T> {
  val start: Int
  val end: Int
  val current: T
  val textAttributesKeys: Array<TextAttributesKey>?
  fun atEnd(): Boolean
  fun advance()
  fun dispose()
}

/** Over [highlighters], ordered by start, then end; disposing it ends the walk. */
class RangeHighlighterIterator(highlighters: Collection<RangeHighlighter>) : THighlighterIterator<RangeHighlighter> {
  /**
   * Ties on start are broken by end, so highlighters at 5..9 and 5..7 are visited as 5..7 first.
   */
  private val sorted = highlighters.sortedWith(compareBy({ it.startOffset }, { it.endOffset }))
  private var index = 0

  /**
   * Reading current, or start, end or keys, once atEnd is true throws IndexOutOfBoundsException,
   * because index then equals the list size.
   */
  override val current: RangeHighlighter get() = sorted[index]
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey>? get() = current.textAttributesKeys
  override fun atEnd(): Boolean = index >= sorted.size
  override fun advance() { index++ }
  override fun dispose() { index = sorted.size }
}
