// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

abstract class FilterHighlighterModelBase {
  abstract val key: TextAttributesKeyModel
  abstract val id: Long
  abstract val properties: HighlighterProperties
  abstract val start: Int
  abstract val end: Int
}
