/*
 * Lets a client's project view delete the PSI elements its data context holds.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.application.ApplicationManager

/** Deletes the elements selected in a client's project view. */
object BackendProjectViewDeleteElementProvider : DeleteProvider {
  override fun canDeleteElement(dataContext: DataContext): Boolean =
    !dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY).isNullOrEmpty()

  override fun deleteElement(dataContext: DataContext) {
    // Nothing is deleted when the context holds no element array.
    val elements = dataContext.getData(LangDataKeys.PSI_ELEMENT_ARRAY) ?: return
    // All deletions run in one write action; an element whose delete throws stops the ones after
    // it.
    ApplicationManager.getApplication().runWriteAction { elements.forEach { it.delete() } }
  }
}
