/*
 * Publishes action data for a backend project view selection. It reads the client session and
 * selection from the snapshot and gives up if either is missing. The selected project view nodes
 * feed the sink with selected items, PSI file system items, virtual files, PSI elements, modules,
 * module contexts and module groups. Most keys are registered lazily, so psiItems is recomputed
 * from the node list on each request. Copy, cut, paste and delete providers are only offered when
 * the client has file write access.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.CopyPasteDelegator
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.projectView.impl.moduleContext
import com.intellij.ide.projectView.impl.moduleContexts
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView
import javax.swing.JPanel

class BackendProjectViewDataProvider : BackendActionDataProvider {
  override fun dataSnapshot(sink: DataSink, snapshot: DataSnapshot) {
    val session = snapshot.get(BackendDataKeys.PROJECT_SESSION) ?: return
    val selection = snapshot.get(BackendDataKeys.PROJECT_VIEW_SELECTION) ?: return
    // Nodes that are not project view nodes are dropped, and an empty result becomes null, so the
    // keys below report no data rather than empty arrays.
    val nodes = selection.getNodes(session).filterIsInstance<ProjectViewNode<*>>().ifEmpty { null }
    val project = session.project

    fun psiItems(): List<PsiFileSystemItem>? =
      nodes?.mapNotNull { it.findPsiFileSystemItem() }?.ifEmpty { null }

    // The panel exists only so the delegator can be constructed; the elements it acts on come from
    // the getSelectedElements override.
    val component = JPanel()
    val delegator = object : CopyPasteDelegator(project, component) {
      // The selected elements are taken from the project view selection of the snapshot.
      override fun getSelectedElements(dataContext: DataContext) = psiItems().orEmpty().toTypedArray()
    }

    sink[LangDataKeys.IDE_VIEW] = BackendIdeView { psiItems() }

    sink[PlatformDataKeys.COPY_PROVIDER] = withCheckingPermissions(session) { delegator.copyProvider }
    sink[PlatformDataKeys.CUT_PROVIDER] = withCheckingPermissions(session) { delegator.cutProvider }
    sink[PlatformDataKeys.PASTE_PROVIDER] = withCheckingPermissions(session) { delegator.pasteProvider }
    sink[PlatformDataKeys.DELETE_ELEMENT_PROVIDER] = withCheckingPermissions(session) { BackendProjectViewDeleteElementProvider }

    // A selected item is only published when exactly one node is selected; two selected nodes give
    // null here but a two-element array below.
    sink[PlatformCoreDataKeys.SELECTED_ITEM] = nodes?.singleOrNull()
    sink[PlatformCoreDataKeys.SELECTED_ITEMS] = nodes?.toTypedArray()

    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY) {
      nodes?.toTypedArray<Navigatable>()
    }
    sink.lazy(PlatformDataKeys.VIRTUAL_FILE_ARRAY) {
      psiItems()?.map { it.virtualFile }?.toTypedArray()
    }
    sink.lazy(CommonDataKeys.VIRTUAL_FILE) {
      psiItems()?.firstOrNull()?.virtualFile
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT_ARRAY) {
      nodes?.mapNotNull { it.value as? PsiElement }?.toTypedArray()
    }
    sink.lazy(LangDataKeys.PSI_ELEMENT) {
      nodes?.firstNotNullOfOrNull { it.value as? PsiElement }
    }
    sink.lazy(LangDataKeys.PASTE_TARGET_PSI_ELEMENT) {
      // Prefers the first selected directory; if none is selected, falls back to the containing
      // directory of the first selected file that has one.
      psiItems()
        ?.filterIsInstance<PsiDirectory>()
        ?.firstOrNull()
        ?: psiItems()
          ?.firstNotNullOfOrNull { (it as? PsiFile)?.containingDirectory }
    }
    sink.lazy(PlatformCoreDataKeys.MODULE) {
      // A module is only reported when every resolved item maps to the same module; items from two
      // distinct modules collapse to null.
      psiItems()?.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }?.distinct()?.singleOrNull()
    }

    sink.lazyNull(LangDataKeys.MODULE_CONTEXT)
    sink.lazy(LangDataKeys.MODULE_CONTEXT) {
      nodes?.singleOrNull()?.let {
        session.project.moduleContext(it.value)
      }
    }

    sink.lazy(LangDataKeys.MODULE_CONTEXT_ARRAY) {
      // Nodes with a null value are skipped, and no selection passes an empty array.
      val elements = nodes?.mapNotNull { it.value }?.toTypedArray() ?: emptyArray()
      session.project.moduleContexts(elements).toTypedArray<Module>()
    }

    sink.lazy(ModuleGroup.ARRAY_DATA_KEY) {
      nodes?.mapNotNull { it.value as? ModuleGroup }?.toTypedArray()
    }
  }

  /**
   * The getter is only invoked when the session's client has file write access; otherwise the key
   * gets null.
   */
  private fun <T : Any> withCheckingPermissions(session: ClientProjectSession, getter: () -> T?): T? {
    return if (ClientPermissionManager.getInstance(session).hasFileWriteAccess()) getter() else null
  }

  /**
   * Resolution order: the value itself if it is a file system item, else the containing file of a
   * PSI element, else the item for the node's virtual file in the node's project, else null.
   */
  private fun AbstractTreeNode<*>.findPsiFileSystemItem(): PsiFileSystemItem? {
    (value as? PsiFileSystemItem)?.let {
      return it
    }
    if (value is PsiElement) return (value as PsiElement).containingFile
    val node = this as? ProjectViewNode<*>
    return node?.virtualFile?.let { PsiUtilCore.findFileSystemItem(node.project, it) }
  }
}
