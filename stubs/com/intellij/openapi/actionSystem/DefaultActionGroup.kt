// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

/** A group whose children are the actions added to it. */
open class DefaultActionGroup : ActionGroup() {
  private val actions = java.util.concurrent.CopyOnWriteArrayList<AnAction>()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
  fun addAll(vararg actions: AnAction?) { this.actions.addAll(actions.filterNotNull()) }
  fun removeAll() = actions.clear()
}
