// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation

/**
 * An update of actions. What it computes for each action is cached under a key of the session's own, and can be visited.
 * It runs no action's update code: a presentation is a copy of the action's template.
 */
class SuspendingUpdateSession {
  private val caches = java.util.Collections.synchronizedMap(LinkedHashMap<Pair<AnAction, String>, Any>())

  suspend fun children(group: ActionGroup): List<AnAction> = cached(group, CHILDREN) { group.getChildren(null).toList() }

  suspend fun presentationSuspend(action: AnAction): Presentation = cached(action, PRESENTATION) { action.templatePresentation.clone() }

  fun visitCaches(visitor: (AnAction, String, Any) -> Unit) {
    synchronized(caches) { caches.entries.toList() }.forEach { (key, value) -> visitor(key.first, key.second, value) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T : Any> cached(action: AnAction, key: String, compute: () -> T): T = caches.getOrPut(action to key, compute) as T

  private companion object {
    const val CHILDREN = "stand-in.children"
    const val PRESENTATION = "stand-in.presentation"
  }
}
