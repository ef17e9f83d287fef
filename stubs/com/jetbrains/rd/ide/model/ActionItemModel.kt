// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** An entry of a group as the client shows it: an action by id, or a separator. */
sealed class ActionItemModel {
  data class Action(val id: String, val isGroup: Boolean) : ActionItemModel()
  data class Separator(val text: String?) : ActionItemModel()
}
