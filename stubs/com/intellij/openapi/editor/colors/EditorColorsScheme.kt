// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.colors

import com.intellij.openapi.editor.markup.TextAttributes

class EditorColorsScheme(val name: String) {
  private val attributes = java.util.Collections.synchronizedMap(LinkedHashMap<TextAttributesKey, TextAttributes>())
  val attributesKeys: List<TextAttributesKey> get() = synchronized(attributes) { attributes.keys.toList() }
  fun getAttributes(key: TextAttributesKey): TextAttributes? = attributes[key]
  fun setAttributes(key: TextAttributesKey, value: TextAttributes) { attributes[key] = value }
}
