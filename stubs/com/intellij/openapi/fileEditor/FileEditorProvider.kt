// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.fileEditor

/** Makes one kind of file editor. */
interface FileEditorProvider {
  val editorTypeId: String
}
