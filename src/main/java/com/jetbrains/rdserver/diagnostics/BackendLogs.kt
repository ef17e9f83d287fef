package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Packs the host's log folder into [out], and each client's received logs under its own unique prefix. */
internal fun zipLogs(project: Project?, out: File, userLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(out).use { zip ->
    zip.addDirectory(File(PathManager.getLogPath()))
    archiveUserLogs(userLogs, UniqueNameGenerator(), zip)
  }
}

/** The client's received logs, its name, and what went wrong instead when they did not arrive. */
internal suspend fun collectClientSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep(session.name) {
    try {
      Triple(getLogsFromClient(session), session.name, null)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Triple(null, session.name, e.toString())
    }
  }

/** Receives the log file the client transmits under [request] into a temporary file. */
internal suspend fun transmitClientLog(request: FileTransmissionRequest, clientDescription: String, session: ClientAppSession): File {
  val content = session.transmissionHost.receiveFile(request)
  return withContext(Dispatchers.IO) {
    FileUtil.createTempFile(FileUtil.sanitizeFileName(clientDescription), ".zip", true).apply { writeBytes(content) }
  }
}
