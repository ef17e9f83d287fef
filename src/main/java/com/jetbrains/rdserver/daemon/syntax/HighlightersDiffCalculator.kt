package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData
import java.util.Arrays

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

/**
 * Walks both iterators in range order and collects the highlighters that are only in [old] (first list)
 * and only in [new] (second list). Highlighters with equal ranges and attribute keys are skipped.
 */
fun <TOld, TNew> calculateDiff(old: THighlighterIterator<TOld>, new: THighlighterIterator<TNew>): Pair<List<TOld>, List<TNew>> {
  val removed: MutableList<TOld> = ArrayList()
  val added: MutableList<TNew> = ArrayList()

  while (!(old.atEnd() && new.atEnd())) {
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      removed.add(old.current)
      old.advance()
    }
    while (!new.atEnd() && (old.atEnd() || old.end > new.end)) {
      added.add(new.current)
      new.advance()
    }
    if (old.atEnd() || new.atEnd()) continue

    if (!(old.start == new.start &&
          old.end == new.end &&
          Arrays.equals(old.textAttributesKeys, new.textAttributesKeys))) {
      removed.add(old.current)
      added.add(new.current)
    }
    new.advance()
    old.advance()
  }
  assert(old.atEnd() && new.atEnd())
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
