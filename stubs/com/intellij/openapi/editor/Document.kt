// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor

interface Document {
  val text: String
  val textLength: Int get() = text.length
  val lineCount: Int
  fun getLineStartOffset(line: Int): Int
  fun getLineEndOffset(line: Int): Int
  fun getText(start: Int, end: Int): String = text.substring(start, end)
}
