// Stand-in for the host platform (plain; see README).
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class ProjectViewNode<T>(project: Project, value: T, open val virtualFile: VirtualFile? = null) : AbstractTreeNode<T>(project, value)
