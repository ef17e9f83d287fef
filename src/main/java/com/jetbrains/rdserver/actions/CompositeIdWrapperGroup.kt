package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Several actions under one composite [id]. */
class CompositeIdWrapperGroup(val id: String, val actions: List<AnAction>) : ActionGroup() {
  /**
   * The children are the same fixed list for every event, including a null one, and a fresh array
   * is built on each call.
   */
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
