package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore

/** The files a client selected in its project view. */
class BackendProjectViewSelection(val files: List<VirtualFile>) {
  /** The nodes of the selection in the session's project; files that are gone are left out. */
  fun getNodes(session: ClientProjectSession): List<AbstractTreeNode<*>> = files.mapNotNull { file ->
    PsiUtilCore.findFileSystemItem(session.project, file)?.let { ProjectViewNode(session.project, it, file) }
  }
}
