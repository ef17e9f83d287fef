// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.ide.model.ActionPresentationModel

/** Ids for actions that have none registered, made on first request; a session service. */
class DynamicActionsIdHolder {
  private val ids = java.util.Collections.synchronizedMap(java.util.IdentityHashMap<AnAction, String>())
  fun getOrCreateId(action: AnAction): String = ids.getOrPut(action) { "dynamic." + ids.size }
}

fun Presentation.toModel(action: AnAction): ActionPresentationModel = ActionPresentationModel(text, description, isEnabled, isVisible)
