// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util.io

import java.io.File
import java.nio.file.Files

object FileUtil {
  @JvmStatic fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    Files.createTempFile(prefix, suffix).toFile().also { if (deleteOnExit) it.deleteOnExit() }

  /** [name] with each character that is not safe in a file name replaced by '_'. */
  @JvmStatic fun sanitizeFileName(name: String): String = name.replace(Regex("[^\\w.-]"), "_")
}
