// Stand-in for the host platform (plain; see README).
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class PsiElement(val project: Project) {
  open val containingFile: PsiFile? get() = null
  abstract fun delete()
}

abstract class PsiFileSystemItem(project: Project, val virtualFile: VirtualFile) : PsiElement(project) {
  val name: String get() = virtualFile.name
  override fun delete() = virtualFile.delete(this)
  /**
   * Equal by class and virtual file; the platform compares PSI elements by identity.
   */
  override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as PsiFileSystemItem).virtualFile == virtualFile
  override fun hashCode() = virtualFile.hashCode()
  override fun toString() = javaClass.simpleName + ":" + name
}

class PsiFile(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile) {
  override val containingFile: PsiFile get() = this
  val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
}

class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiFileSystemItem(project, virtualFile)
