// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import java.nio.file.Path

class LogTransmissionException(message: String) : Exception(message)

/** Deletes this file or folder, with what it holds; nothing else. */
fun Path.deleteTempDirectory() {
  toFile().deleteRecursively()
}
