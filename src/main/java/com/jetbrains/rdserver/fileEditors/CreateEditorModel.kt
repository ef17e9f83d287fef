/*
 * Builds the protocol model for a backend file editor and pairs it with the editor's id. A creator
 * is chosen from the extension point. Then the model is created and a synchronizer is registered
 * on the editor in the session's host, both inside one write-intent read action.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime

internal suspend fun createEditorModel(
  fileEditorId: RdFileEditorId,
  host: BackendFileEditorHost,
  file: VirtualFile,
  provider: FileEditorProvider,
  editorLifetime: Lifetime,
  editorWithProvider: FileEditorWithProvider,
  fileEditor: FileEditor,
): FileEditorIdAndModel {
  // Throws if no registered creator accepts the file and provider.
  val creator = BackendFileEditorModelCreator.EP.findFirstSafe { it.accept(host.session, file, provider) }!!
  val model = writeIntentReadAction {
    val model = creator.createModel(host.session, editorLifetime, editorWithProvider)
    BackendFileEditorHost.setSynchronizer(fileEditor, BackendFileEditorSynchronizer(host.session, fileEditor, fileEditorId, model, editorLifetime))
    model
  }
  return FileEditorIdAndModel(fileEditorId, model)
}
