// Stand-in for the host platform (plain; see README).
package com.intellij.execution.impl

import com.intellij.openapi.editor.Document

class EditorHyperlinkSupport {
  companion object {
    /** The text of line [lineNumber], with its line break when [includeEol] and it has one. */
    @JvmStatic fun getLineText(document: Document, lineNumber: Int, includeEol: Boolean): String {
      val end = document.getLineEndOffset(lineNumber)
      val endWithEol = if (includeEol && end < document.textLength) end + 1 else end
      return document.getText(document.getLineStartOffset(lineNumber), endWithEol)
    }
  }
}
