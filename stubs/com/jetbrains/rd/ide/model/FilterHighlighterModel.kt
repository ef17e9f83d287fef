// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class FilterHighlighterModel(
  override val key: TextAttributesKeyModel,
  override val id: Long,
  override val properties: HighlighterProperties,
  override val start: Int,
  override val end: Int,
) : FilterHighlighterModelBase()
