// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.colors

object CodeInsightColors {
  @JvmField val HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey("HYPERLINK_ATTRIBUTES")
  @JvmField val FOLLOWED_HYPERLINK_ATTRIBUTES: TextAttributesKey = TextAttributesKey("FOLLOWED_HYPERLINK_ATTRIBUTES")
}
