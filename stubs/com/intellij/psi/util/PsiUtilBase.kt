// Stand-in for the host platform (plain; see README).
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object PsiUtilBase {
  /** The file the editor shows, if it is a file of [project]. */
  @JvmStatic fun getPsiFileInEditor(editor: Editor, project: Project): PsiFile? =
    editor.virtualFile?.let { PsiUtilCore.findFileSystemItem(project, it) as? PsiFile }
}
