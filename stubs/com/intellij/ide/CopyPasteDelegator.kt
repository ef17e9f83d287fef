// Stand-in for the host platform (plain; see README).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import javax.swing.JComponent

/**
 * Its providers are empty objects, unlike the platform's delegator, whose providers copy, cut and
 * paste the selected elements.
 */
open class CopyPasteDelegator(val project: Project, val component: JComponent) {
  open val copyProvider: CopyProvider = object : CopyProvider {}
  open val cutProvider: CutProvider = object : CutProvider {}
  open val pasteProvider: PasteProvider = object : PasteProvider {}

  protected open fun getSelectedElements(dataContext: DataContext): Array<out PsiElement> = emptyArray()
}
