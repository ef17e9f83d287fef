/*
 * Checks the data that projectViewData builds for a project-view selection of Main.kt and its src
 * directory, both made by makeProjectFiles. A controller session gets the IDE view, the copy, cut,
 * paste and delete providers and the selection under several keys. A guest session gets no
 * providers. The last test passes that data back through a DataContext to
 * BackendProjectViewDeleteElementProvider and checks that the file is really deleted from disk.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement
import com.jetbrains.rdserver.example.*
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDeleteElementProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ProjectViewDataTest {
  private val files = makeProjectFiles()
  private val file = files.first
  private val dir = files.second
  /**
   * Cuts each array element's toString to what follows its last ':' and then its last '/', so
   * "PsiDirectory:src" and a full file path both compare as bare names such as "src" or "Main.kt".
   */
  private fun names(value: Any?) = (value as Array<*>).map { it.toString().substringAfterLast(':').substringAfterLast('/') }

  @Test
  fun `a controller's selection of a file and a directory gives the view, the providers and the selected elements`() {
    val data = projectViewData(Host.controllerProjectSession, listOf(file, dir))
    assertEquals(listOf("src"), names((data[LangDataKeys.IDE_VIEW] as IdeView).directories))
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      .forEach { assertNotNull(data[it], it.name) }
    // With two elements selected there is no single SELECTED_ITEM, while the array keys list both
    // in selection order.
    assertNull(data[PlatformCoreDataKeys.SELECTED_ITEM])
    assertEquals(listOf("Main.kt", "src"), names(data[PlatformCoreDataKeys.SELECTED_ITEMS]))
    assertEquals(listOf("Main.kt", "src"), names(data[PlatformDataKeys.VIRTUAL_FILE_ARRAY]))
    assertEquals(listOf("Main.kt", "src"), names(data[LangDataKeys.PSI_ELEMENT_ARRAY]))
    // The single VIRTUAL_FILE is the first selected element, the file.
    assertEquals(file.path, data[CommonDataKeys.VIRTUAL_FILE].toString())
    assertEquals("PsiDirectory:src", data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT].toString())
    assertEquals("app", (data[PlatformCoreDataKeys.MODULE] as Module).name)
    // With two elements there is no single MODULE_CONTEXT, but the array form still holds the one
    // module.
    assertNull(data[LangDataKeys.MODULE_CONTEXT])
    assertEquals(listOf("Module(app)"), (data[LangDataKeys.MODULE_CONTEXT_ARRAY] as Array<*>).map { it.toString() })
    assertEquals(0, (data[ModuleGroup.ARRAY_DATA_KEY] as Array<*>).size)
  }

  @Test
  fun `a guest without write access gets no copy, cut, paste or delete`() {
    val data = projectViewData(exampleGuestProjectSession, listOf(file, dir))
    listOf(PlatformDataKeys.COPY_PROVIDER, PlatformDataKeys.CUT_PROVIDER, PlatformDataKeys.PASTE_PROVIDER, PlatformDataKeys.DELETE_ELEMENT_PROVIDER)
      .forEach { assertNull(data[it], it.name) }
    // The selection keys are still given to the guest; only the providers are withheld.
    assertEquals(2, (data[PlatformCoreDataKeys.SELECTED_ITEMS] as Array<*>).size)
  }

  @Test
  fun `a single file is the selected item, pastes into its directory and gives its module context`() {
    val data = projectViewData(Host.controllerProjectSession, listOf(file))
    assertEquals("PsiFile:Main.kt", data[PlatformCoreDataKeys.SELECTED_ITEM].toString())
    assertEquals("PsiDirectory:src", data[LangDataKeys.PASTE_TARGET_PSI_ELEMENT].toString())
    assertEquals("Module(app)", data[LangDataKeys.MODULE_CONTEXT].toString())
  }

  @Test
  fun `the delete provider deletes the selected elements`() {
    val data = projectViewData(Host.controllerProjectSession, listOf(file))
    // Exposes the map as a DataContext, casting each looked-up value to the key's type.
    val context = object : DataContext {
      @Suppress("UNCHECKED_CAST")
      override fun <T : Any> getData(key: DataKey<T>): T? = data[key] as T?
    }
    val provider = BackendProjectViewDeleteElementProvider
    assertTrue(provider.canDeleteElement(context))
    provider.deleteElement(context)
    assertFalse(file.exists())
    // Only the selected file is deleted; its directory stays.
    assertTrue(dir.exists())
    // A context that returns null for every key gives the provider nothing to delete.
    assertFalse(provider.canDeleteElement(object : DataContext { override fun <T : Any> getData(key: DataKey<T>): T? = null }))
  }
}
