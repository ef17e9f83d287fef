// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolderBase

/** A highlighted range of a document. */
open class RangeHighlighter(val startOffset: Int, val endOffset: Int) : UserDataHolderBase() {
  override fun toString() = "RangeHighlighter($startOffset, $endOffset)"
}
