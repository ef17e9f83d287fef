// Stand-in for the host platform (plain; see README).
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  /** The file or directory of [file] in [project], null when it does not exist. */
  @JvmStatic fun findFileSystemItem(project: Project?, file: VirtualFile?): PsiFileSystemItem? {
    if (project == null || file == null || !file.exists()) return null
    return if (file.isDirectory) PsiDirectory(project, file) else PsiFile(project, file)
  }
}
