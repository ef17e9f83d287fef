// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

class Module(val name: String, val moduleFilePath: String, val contentRoot: VirtualFile) {
  override fun toString() = "Module($name)"
}

class ModuleManager(val modules: List<Module>)

private fun modules(project: Project) = project.getService(ModuleManager::class.java)?.modules.orEmpty()

object ModuleUtilCore {
  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? {
    val path = (element as? PsiFileSystemItem ?: element.containingFile)?.virtualFile?.toNioPath()?.toAbsolutePath() ?: return null
    // The first listed module whose content root contains the path wins, not the innermost root as
    // the platform's file index picks.
    return modules(element.project).firstOrNull { path.startsWith(it.contentRoot.toNioPath().toAbsolutePath()) }
  }
}
