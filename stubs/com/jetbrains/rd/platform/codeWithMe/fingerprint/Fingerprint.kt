// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

class ProjectFingerprint(val fingerprint: String)

/** Reads the project fingerprints file: a JSON array of objects, each with a "fingerprint" string. */
class FingerprintJsonManager {
  fun getProjectFingerprintFilePath(): Path = Path.of(PathManager.getSystemPath(), "fingerprints.json")

  /** With [ignoreErrors], a missing or unreadable file gives no fingerprints. */
  fun getFingerprints(path: Path, ignoreErrors: Boolean): List<ProjectFingerprint> {
    val text = try { Files.readString(path) } catch (e: java.io.IOException) { if (ignoreErrors) return emptyList() else throw e }
    return Regex("\"fingerprint\"\\s*:\\s*\"([^\"]*)\"").findAll(text).map { ProjectFingerprint(it.groupValues[1]) }.toList()
  }
}
