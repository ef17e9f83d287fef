// Stand-in for the host platform (plain; see README).
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractTreeNode<T>(val project: Project, val value: T) : Navigatable {
  override fun toString() = value.toString()
}
