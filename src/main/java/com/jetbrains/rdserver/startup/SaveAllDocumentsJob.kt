/*
 * Invoking this object saves unsaved documents through FileDocumentManager, inside a write action
 * on the event dispatch thread, where IntelliJ requires document writes to happen.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager

internal class SaveAllDocumentsJob {
  suspend operator fun invoke() {
    edtWriteAction {
      saveAllDocuments()
    }
  }

  private fun saveAllDocuments() = FileDocumentManager.getInstance().saveAllDocuments()
}
