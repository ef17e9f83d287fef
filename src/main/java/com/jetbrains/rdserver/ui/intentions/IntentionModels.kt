package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiMarker
import java.util.concurrent.atomic.AtomicInteger

internal val LOG = Logger.getInstance(AltEnterMenu::class.java)

/** Ids of menu items, unique across menus. */
internal val idCounter = AtomicInteger()

/** The preview as the client shows it; null for a kind it cannot show. */
internal fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  is IntentionPreviewInfo.CustomDiff -> RdIntentionPreviewDiff(fileName, originalText, modifiedText)
  else -> null
}

/** Marks the UI that an intention shows while it runs. */
internal class IntentionActionFeelLuckyUiMarker private constructor(val action: IntentionAction) : FeelLuckyUiMarker {
  override fun toString() = "IntentionActionFeelLuckyUiMarker(${action.text})"

  companion object {
    fun createToken(action: IntentionAction): FeelLuckyUiMarker = IntentionActionFeelLuckyUiMarker(action)
  }
}
