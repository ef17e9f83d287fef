package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.rd.ide.model.HighlighterProperties
import com.jetbrains.rd.ide.model.TextAttributesKeyModel

object BackendHighlighterRegistrationsHost {
  private const val DEFAULT_LAYER = 0

  /** The properties of a highlighter of [key] that no registration describes: the default layer, not greedy at either end. */
  @Suppress("UNUSED_PARAMETER")
  fun createDefaultProperties(key: TextAttributesKey): HighlighterProperties =
    HighlighterProperties(DEFAULT_LAYER, isGreedyToLeft = false, isGreedyToRight = false)
}

fun TextAttributesKey.toModel(): TextAttributesKeyModel = TextAttributesKeyModel(externalName)
