// Stand-in for the host platform (plain; see README).
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Iconable
import com.intellij.psi.PsiFile
import javax.swing.Icon

/** An intention found at the caret, with the options it offers. */
class IntentionActionWithTextCaching(
  val action: IntentionAction,
  val optionActions: List<IntentionAction> = emptyList(),
  val fixOffset: Int = -1,
) {
  override fun toString() = action.text

  companion object {
    @JvmStatic fun getShortcutSet(action: IntentionAction): ShortcutSet? =
      (IntentionActionDelegate.unwrap(action) as? AnAction)?.shortcutSet?.takeIf { it.keyStrokes.isNotEmpty() }
  }
}

/** The intentions found at the caret, by kind; the host fills it. */
class CachedIntentions {
  val errorFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val inspectionFixes = LinkedHashSet<IntentionActionWithTextCaching>()
  val intentions = LinkedHashSet<IntentionActionWithTextCaching>()
  val gutters = LinkedHashSet<IntentionActionWithTextCaching>()
  val notifications = LinkedHashSet<IntentionActionWithTextCaching>()
  val allActions: List<IntentionActionWithTextCaching>
    get() = (errorFixes + inspectionFixes + intentions + gutters + notifications).toList()

  fun getIcon(value: IntentionActionWithTextCaching): Icon? = (value.action as? Iconable)?.getIcon(0)
}

object ShowIntentionActionsHandler {
  /** Invokes the chosen intention on the file. */
  @JvmStatic fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    action.invoke(file.project, editor, file)
    return true
  }
}
