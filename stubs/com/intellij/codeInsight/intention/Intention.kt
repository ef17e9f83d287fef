// Stand-in for the host platform (plain; see README).
package com.intellij.codeInsight.intention

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** A fix or intention the user can choose from the Alt+Enter menu. */
interface IntentionAction {
  val text: String
  fun invoke(project: Project, editor: Editor?, file: PsiFile)
  fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}

interface CustomizableIntentionAction : IntentionAction {
  val isShowIcon: Boolean
  val isSelectable: Boolean
  val isShowSubmenu: Boolean
  val tooltipText: String?
}

/** An intention wrapping another one. */
interface IntentionActionDelegate {
  val delegate: IntentionAction

  companion object {
    @JvmStatic fun unwrap(action: IntentionAction): IntentionAction =
      if (action is IntentionActionDelegate) unwrap(action.delegate) else action
  }
}

interface PriorityAction {
  val priority: Priority
  enum class Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }
}
