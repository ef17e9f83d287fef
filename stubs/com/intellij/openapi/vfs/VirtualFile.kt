// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.vfs

import java.io.File

open class VirtualFile(private val file: File) {
  val name: String get() = file.name
  val path: String get() = file.path
  val url: String get() = "file://" + file.path
  open val isDirectory: Boolean get() = file.isDirectory
  open val parent: VirtualFile? get() = file.absoluteFile.parentFile?.let { VirtualFile(it) }
  fun exists(): Boolean = file.exists()
  /**
   * Fails with IllegalStateException here, where the platform's VirtualFile.delete throws
   * IOException.
   */
  fun delete(requestor: Any?) { check(file.deleteRecursively()) { "Cannot delete $path" } }
  fun toNioPath(): java.nio.file.Path = file.toPath()

  override fun equals(other: Any?) = other is VirtualFile && other.file.absoluteFile == file.absoluteFile
  override fun hashCode() = file.absoluteFile.hashCode()
  override fun toString() = path
}
