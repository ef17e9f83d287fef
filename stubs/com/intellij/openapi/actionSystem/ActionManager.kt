// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

class ActionManager {
  private val actions = java.util.concurrent.ConcurrentHashMap<String, AnAction>()

  /**
   * A repeated id silently replaces the earlier action; the platform reports it and keeps the
   * first.
   */
  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun getAction(id: String): AnAction? = actions[id]
  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
