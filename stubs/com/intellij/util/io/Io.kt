// Stand-in for the host platform (plain; see README).
package com.intellij.util.io

import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

abstract class Compressor : Closeable {
  class Zip(file: File) : Compressor() {
    private val out = ZipOutputStream(file.outputStream())

    fun addFile(entryName: String, content: ByteArray) {
      out.putNextEntry(ZipEntry(entryName))
      out.write(content)
      out.closeEntry()
    }

    /** Adds each file under [directory], named by its path relative to it. */
    fun addDirectory(directory: File) {
      directory.walkTopDown().filter { it.isFile }.forEach { addFile(it.relativeTo(directory).invariantSeparatorsPath, it.readBytes()) }
    }

    override fun close() = out.close()
  }
}
