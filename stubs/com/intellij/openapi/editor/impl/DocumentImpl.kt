// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

/**
 * forUseInNonAWTThread is only stored here, while the platform's DocumentImpl uses it to allow
 * changes off the UI thread.
 */
open class DocumentImpl(text: CharSequence, val forUseInNonAWTThread: Boolean = false) : Document {
  override var text: String = text.toString()
    set(value) { check(!isReadOnly) { "Document is read-only" }; field = value }
  var isReadOnly: Boolean = false
    private set

  fun setReadOnly(readOnly: Boolean) { isReadOnly = readOnly }

  private val lineStarts: List<Int> get() = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
  override val lineCount: Int get() = lineStarts.size
  override fun getLineStartOffset(line: Int): Int = lineStarts[line]
  override fun getLineEndOffset(line: Int): Int = lineStarts.getOrNull(line + 1)?.minus(1) ?: text.length
}
