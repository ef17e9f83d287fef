package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData
import java.util.Arrays

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

/**
 * Walks both iterators in range order and collects the highlighters that are only in [old] (first list)
 * and only in [iterator] (second list). Highlighters with equal ranges and attribute keys are skipped.
 */
fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, iterator: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val removed: MutableList<TOld> = ArrayList()
  val added: MutableList<TNew> = ArrayList()

  while (!(old.atEnd() && iterator.atEnd())) {
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      removed.add(old.current)
      old.advance()
    }
    while (!iterator.atEnd() && (old.atEnd() || old.end > iterator.end)) {
      added.add(iterator.current)
      iterator.advance()
    }
    if (old.atEnd() || iterator.atEnd()) continue

    if (!(old.start == iterator.start &&
          old.end == iterator.end &&
          Arrays.equals(old.textAttributesKeys, iterator.textAttributesKeys))) {
      removed.add(old.current)
      added.add(iterator.current)
    }
    iterator.advance()
    old.advance()
  }
  assert(old.atEnd() && iterator.atEnd())
  return Pair(removed, added)
}

fun <T> THighlighterIterator<T>.toList(): List<T> {
  val result: MutableList<T> = ArrayList()
  try {
    while (!atEnd()) {
      result.add(current)
      advance()
    }
  } finally {
    dispose()
  }
  return result
}
