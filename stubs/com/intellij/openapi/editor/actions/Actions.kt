// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.actions

object EditorActionUtil {
  /** The group ids of typing and deleting commands. */
  @JvmField val EDIT_COMMAND_GROUP: Any = Any()
  @JvmField val DELETE_COMMAND_GROUP: Any = Any()
}
