// Stand-in for the host platform (plain; see README).
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Runs an inspection over a scope; here it does nothing. */
open class RunInspectionIntention(override val text: String) : IntentionAction {
  override fun invoke(project: Project, editor: Editor?, file: PsiFile) {}
}
