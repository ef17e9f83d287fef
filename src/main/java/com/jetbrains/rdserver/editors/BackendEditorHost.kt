/*
 * Keeps each backend editor's synchronizer in the editor's own user data under one private key, so
 * code that holds only the editor can reach the client text control it is tied to.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.TextControlId

/** Ties a backend editor to its text control on the client. */
class BackendEditorSynchronizer(val editor: Editor, val textControlId: TextControlId?)

object BackendEditorHost {
  private val SYNCHRONIZER = Key.create<BackendEditorSynchronizer>("BackendEditorSynchronizer")

  fun getSynchronizer(editor: Editor): BackendEditorSynchronizer? = editor.getUserData(SYNCHRONIZER)

  fun setSynchronizer(editor: Editor, synchronizer: BackendEditorSynchronizer?) = editor.putUserData(SYNCHRONIZER, synchronizer)

  /**
   * Null both when no synchronizer is set and when the synchronizer has no text control id.
   */
  fun getTextControlId(editor: Editor): TextControlId? = getSynchronizer(editor)?.textControlId
}

val Editor.textControlId: TextControlId? get() = BackendEditorHost.getTextControlId(this)
