// Stand-in for the host platform (plain; see README).
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class ModuleGroup(val groupPath: List<String>) {
  override fun toString() = groupPath.joinToString("/")
  companion object {
    @JvmField val ARRAY_DATA_KEY: DataKey<Array<ModuleGroup>> = DataKey.create("moduleGroup.array.key")
  }
}

fun Project.moduleContext(element: Any?): Module? = when (element) {
  is Module -> element
  is PsiElement -> ModuleUtilCore.findModuleForPsiElement(element)
  else -> null
}

fun Project.moduleContexts(elements: Array<Any>): Collection<Module> = elements.mapNotNull { moduleContext(it) }.distinct()
