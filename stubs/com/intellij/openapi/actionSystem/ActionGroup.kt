// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

abstract class ActionGroup(text: String? = null) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
}
