// Stand-in for the host platform (plain; see README).
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

/** Adds every file entry of the zip at [zip] under [prefix]/. */
fun Compressor.Zip.addAllFromZip(zip: Path, prefix: String) {
  ZipInputStream(Files.newInputStream(zip)).use { input ->
    generateSequence { input.nextEntry }.filter { !it.isDirectory }.forEach { addFile("$prefix/${it.name}", input.readBytes()) }
  }
}
