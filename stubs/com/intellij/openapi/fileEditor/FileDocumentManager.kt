// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile

/** Holds one document per file, made from the file's text when first asked for. */
open class FileDocumentManager {
  private val documents = java.util.concurrent.ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) { DocumentImpl(if (it.exists()) it.toNioPath().toFile().readText() else "") }
  fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key
  fun saveAllDocuments() = documents.forEach { (file, document) -> file.toNioPath().toFile().writeText(document.text) }

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}
