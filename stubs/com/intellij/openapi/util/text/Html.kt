// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util.text

/** A piece of HTML; [text] is escaped. */
open class HtmlChunk(private val html: String) {
  override fun toString() = html

  class Element(val tag: String, val content: String = "") : HtmlChunk("<$tag>$content</$tag>")

  companion object {
    @JvmStatic fun text(text: String): HtmlChunk = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
    @JvmStatic fun html(): Element = Element("html")
  }
}

class HtmlBuilder {
  private val content = StringBuilder()
  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))
  fun append(chunk: HtmlChunk): HtmlBuilder = apply { content.append(chunk) }
  fun br(): HtmlBuilder = apply { content.append("<br>") }
  /**
   * Drops the element's own content; the platform's builder appends to the element's children
   * instead.
   */
  fun wrapWith(element: HtmlChunk.Element): HtmlChunk.Element = HtmlChunk.Element(element.tag, content.toString())
  override fun toString() = content.toString()
}
