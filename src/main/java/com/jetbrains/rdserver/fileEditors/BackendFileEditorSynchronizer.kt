package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.util.lifetime.Lifetime

/** Ties a backend file editor to its [model] on the client of [session], under [id], for [lifetime]. */
class BackendFileEditorSynchronizer(
  val session: ClientProjectSession,
  val editor: FileEditor,
  val id: RdFileEditorId,
  val model: FileEditorModel,
  val lifetime: Lifetime,
)
