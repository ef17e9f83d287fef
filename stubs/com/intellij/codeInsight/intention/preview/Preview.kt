// Stand-in for the host platform (plain; see README).
package com.intellij.codeInsight.intention.preview

/** What an intention shows before it is applied. */
interface IntentionPreviewInfo {
  class Html(val content: String) : IntentionPreviewInfo
  class CustomDiff(val fileName: String, val originalText: String, val modifiedText: String) : IntentionPreviewInfo

  companion object {
    @JvmField val EMPTY: IntentionPreviewInfo = object : IntentionPreviewInfo { override fun toString() = "EMPTY" }
  }
}
