/*
 * Maps a child of an action group to the item model the client renders. Empty actions give null
 * and are left out, separators keep their template text, and any other action is sent by an id.
 * The id comes from the first source that yields one, and groups are flagged as groups.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionItemModel

/** Turns a group's child into what the client shows: a separator, or an action by its id. */
class BackendActionConverter(private val session: ClientAppSession) {
  class Options

  /**
   * The id falls back in order: the action manager's registered id, then the merge id of an
   * ActionWithMergeId, then the id the session's DynamicActionsIdHolder gets or creates for the
   * action.
   */
  fun createModel(action: AnAction, options: Options): ActionItemModel? = when (action) {
    is EmptyAction -> null
    is Separator -> ActionItemModel.Separator(action.templatePresentation.text)
    else -> ActionItemModel.Action(
      BackendActionIdProvider.getId(action, session)
      ?: (action as? ActionWithMergeId)?.mergeId
      ?: session.service<DynamicActionsIdHolder>().getOrCreateId(action),
      action is ActionGroup)
  }
}
