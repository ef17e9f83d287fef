/*
 * Gathers logs into one zip file for diagnostics. collectLogsBackend can first fetch logs from
 * every other remote client's app session, concurrently, then hands them to zipLogs, which writes
 * a temp file; both steps show progress when a project is known. getLogsFromBackend asks a
 * non-owner session's user for consent, builds that zip and sends it through the session's
 * transmission host. After the transfer finishes it deletes the file. The texts this code shows
 * and logs come from decodeString and decodeAskString, which decode table entries on first use and
 * cache them.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Uses BackendDiagnosticsHost's class as the category, so these functions log under that host's
 * name.
 */
internal val logger = Logger.getInstance(BackendDiagnosticsHost::class.java)

/**
 * Returns the temp zip, which the caller then owns. With collectClientLogs false no client is
 * contacted and userLogs stays empty. The client step can be cancelled, while the zipping step
 * cannot.
 */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
  val userLogs = when {
    !collectClientLogs -> emptyList<Triple<File?, String, String?>>()
    else -> withProgress(
      project,
      IdeBundle.message(
        decodeString(-1499965080 + (-30842).toChar().code, 1499965080 - 28778, 15520511859266L.toInt())
      ),
      true
    ) { collectClientLogs() }
  }

  // The base name of the archive depends on whether this process runs as a remote development
  // host.
  val zipBaseName: String = if (AppMode.isRemoteDevHost()) {
    decodeString(-1499965080 + (-30844).toChar().code, 1499965080 - (-32388).toChar().code, 15520511859266L.toInt())
  }
  else decodeString(-1499965080 + (-30843).toChar().code, 1499965080 - (-27406).toChar().code, 15520511859266L.toInt())

  // The file name is the base name, a separator and the current time formatted by the pattern. The
  // final true given to createTempFile asks for the file to be deleted when the JVM exits.
  val zipTimestamp: String = SimpleDateFormat(decodeString(-1499965080 + (-30846).toChar().code, -1499965080 + 23180, 15520511859266L.toInt())).format(Date())
  val zipFilename = zipBaseName + decodeString(-1499965080 + (-30845).toChar().code, -1499965080 + (-23199).toChar().code, 15520511859266L.toInt()) + zipTimestamp
  val zippedLogsFile: File = FileUtil.createTempFile(zipFilename, decodeString(-1499965080 + (-30848).toChar().code, 1499965080 - 29521, 15520511859266L.toInt()), true)

  withProgress(project, IdeBundle.message(decodeString(-1499965080 + (-30850).toChar().code, 1499965080 - 12109, 15520511859266L.toInt())), false) {
    // Zipping does blocking file I/O, so it runs on the IO dispatcher instead of the caller's.
    withContext(Dispatchers.IO) {
      zipLogs(project, zippedLogsFile, userLogs)
    }
  }

  return zippedLogsFile
}

/**
 * Without a project there is nowhere to show background progress, so the action runs in a plain
 * coroutine scope, and the title and cancellable flag go unused.
 */
private suspend fun <T> withProgress(project: Project?, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
  if (project == null)
    coroutineScope(action)
  else
    withBackgroundProgress(project, title, cancellable, action)

/**
 * Each triple holds an unpacked log directory or null, the session name, and an error text or
 * null. The generator gives each sanitized session name a prefix that is unique within this
 * archive, so two sessions with the same name do not collide. A directory is added under its
 * prefix and then deleted. An error is only logged, so one failed client does not stop the rest.
 */
internal fun archiveUserLogs(
  userLogs: List<Triple<File?, String, String?>>,
  prefixGenerator: UniqueNameGenerator,
  compressor: Compressor.Zip,
) {
  userLogs.forEach { (logDir, fromSession, exception) ->
    val prefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(fromSession))

    if (logDir != null) {
      compressor.addAllFromZip(logDir.toPath(), prefix)
      logDir.toPath().deleteTempDirectory()
    }
    if (exception != null) {
      logger.error(
        decodeString(-504357360 - 23636, -504357360 - (-28095).toChar().code, 12287397051166L.toInt()) + fromSession + decodeString(-504357360 - 23635, 504357360 + 20543, 12287397051166L.toInt()) + exception)
    }
  }
}

/**
 * Reads the fingerprint file at the path the manager reports and keeps only the fingerprint value
 * of each entry.
 */
fun getFingerprints(): FingerprintsData {
  val fingerprintFileManager = FingerprintJsonManager()
  val filePath = fingerprintFileManager.getProjectFingerprintFilePath()
  val fingerprints = fingerprintFileManager.getFingerprints(filePath, true).map { it.fingerprint }
  return FingerprintsData(fingerprints)
}

/**
 * Returns the name and UUID the zip is sent under, or null when the user declines or any step
 * fails. Failures are logged as warnings, not thrown.
 */
suspend fun getLogsFromBackend(projectId: RdProjectId?, session: ClientAppSession): LogFileData? {
  logger.info(decodeString(287436510 + 17967, -287436510 - 16036, 115281504653233L.toInt()))
  if (!askForLogCollection(projectId, session, session.name)) return null

  return try {
    // A null projectId gives a null project, so collection then runs without a progress indicator.
    val project = projectId?.toProject()
    val zipFile = collectLogsBackend(project, true)
    var dataFile: LogFileData? = null

    try {
      val transmissionHost = withContext(Dispatchers.EDT) {
        session.transmissionHost
      }

      // A fresh UUID per request tells transfers apart, and the returned LogFileData carries the
      // same name and UUID as this request.
      val request = FileTransmissionRequest(decodeString(287436510 + 17966, -287436510 - 9214, 115281504653233L.toInt()), UUID.randomUUID())

      // The transfer is not awaited: dataFile is returned at once. handleAsync deletes the zip
      // whether the transfer completes normally or with an exception.
      val result = transmissionHost.sendFileAsync(zipFile, request)
      dataFile = LogFileData(request.name, request.uuid)

      result.handleAsync({ _, _: Throwable? ->
                           zipFile.toPath().deleteTempDirectory()
                         })
    }
    catch (e: Throwable) {
      // The inner catch covers failures in getting the transmission host or starting the send, and
      // it returns null from the whole function.
      logger.warn(decodeString(287436510 + 17968, -287436510 - 9442, 115281504653233L.toInt()), e)
      return null
    }

    dataFile
  }
  catch (e: Throwable) {
    // The outer catch covers failures before sending, such as in collectLogsBackend, and logs the
    // same warning.
    logger.warn(decodeString(287436510 + 17968, -287436510 - 9442, 115281504653233L.toInt()), e)
    null
  }
}

/**
 * The owner session gets true at once. For any other session, an OK/Cancel warning dialog runs on
 * the EDT under the local client's id rather than the requesting session's. The dialog names the
 * client and the host's log path.
 */
private suspend fun askForLogCollection(projectId: RdProjectId?, session: ClientAppSession, clientDescription: String): Boolean {
  if (session.isOwner) return true

  return withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    writeIntentReadAction {
      val project = projectId?.toProject()

      val result = Messages.showOkCancelDialog(project,
                                               SplitBackendBundle.message(
                                                 decodeAskString(1758566190 - 966, -1758566190 + 3874,
                                                                 90853979600696L.toInt()), clientDescription, PathManager.getLogPath()),
                                               PlatformSplitBundle.message(decodeAskString(1758566190 - 964, -1758566190 - 1619,
                                                                                           90853979600696L.toInt())),
                                               SplitBackendBundle.message(decodeAskString(1758566190 - 961, -1758566190 - 1215,
                                                                                          90853979600696L.toInt())),
                                               CommonBundle.getCancelButtonText(), Messages.getWarningIcon())

      // Cancel and closing the dialog both give a result other than OK, so both count as refusal.
      result == Messages.OK
    }
  }
}

/**
 * Covers every remote project session of each project the current session has open. The current
 * session is excluded when it is itself remote. Progress is sized by the number of distinct app
 * sessions, and each of them is fetched concurrently.
 */
private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
  val currentSession = application.currentSession

  // A local current session has no remote id to exclude, so null keeps every remote session.
  val ownSessionId = if (currentSession.isRemote) currentSession.clientId else null
  val otherSessions = currentSession.projectSessions.flatMap {
    ClientSessionsManager.getProjectSessions(it.project, ClientKind.REMOTE)
  }.filter { it.clientId != ownSessionId }

  // A client with sessions in two projects yields two project sessions but only one app session,
  // so distinct keeps that client from being asked twice.
  val sessions = otherSessions.map { it.appSession }.distinct()

  return reportProgress(sessions.size) { reporter: ProgressReporter ->
    sessions.mapConcurrent { session ->
      collectClientSessionLogs(reporter, session)
    }
  }.toList()
}

/**
 * Throws LogTransmissionException when the client answers with no request, so callers must handle
 * it. Otherwise the transfer runs as one indeterminate progress step and yields its file.
 */
internal suspend fun getLogsFromClient(session: ClientAppSession): File {
  val client = BackendDiagnosticsHost.getInstance(session)
  val clientDescription = session.name
  val request = client.getLog() ?: throw LogTransmissionException(decodeString(-1498392240 - 25554, 1498392240 + (-28443).toChar().code, 127632044691399L.toInt()))

  return indeterminateStep(IdeBundle.message(decodeString(-1498392240 - 25555, 1498392240 + (-22006).toChar().code, 127632044691399L.toInt()))) {
    transmitClientLog(request, clientDescription, session)
  }
}

/**
 * These entries are unpacked when the file's class initializes, while askStrings is unpacked only
 * on the first decodeAskString call.
 */
private val strings: Array<String?> = unpackStrings(24, intArrayOf(98, 110, 82, 92, 83, 98, 84), "", 34, 93, "", 32, 57)
/**
 * There is one cache slot per entry, 24 here and 5 for askStrings, matching the counts given to
 * unpackStrings. A slot index past that size throws on the cache lookup before getOrNull is
 * reached.
 */
private val stringCache = arrayOfNulls<String>(24)
private val askStrings: Array<String?> by lazy {
  unpackStrings(5, intArrayOf(67, 14, 73, 2, 26, 14, 108), "", 47, 83, "", 24, 52)
}
private val askStringCache = arrayOfNulls<String>(5)
/**
 * Indexed by the low byte of an entry's first char, so it holds 256 values in 32 rows of 8.
 */
private val stringTable = intArrayOf(
  0x53, 0x3e, 0xe1, 0x97, 0x34, 0x2a, 0x6a, 0x70,
  0x31, 0xf0, 0x33, 0x07, 0x02, 0xf8, 0xf4, 0xf6,
  0x6b, 0x16, 0xcb, 0x76, 0xe6, 0x7d, 0x0d, 0x3d,
  0x8c, 0xa8, 0x99, 0x38, 0xe5, 0xd6, 0x24, 0x78,
  0xa7, 0x86, 0x5f, 0x92, 0x55, 0x5b, 0x72, 0x8b,
  0x36, 0x20, 0xd9, 0xbc, 0x62, 0x79, 0x56, 0xa6,
  0x5d, 0x83, 0xc8, 0x61, 0xba, 0xc7, 0xa0, 0x00,
  0xfc, 0x25, 0x22, 0x69, 0x96, 0x03, 0x77, 0xc4,
  0xbd, 0x51, 0x95, 0xde, 0x54, 0x6d, 0x87, 0xdc,
  0x26, 0xb6, 0xaa, 0x52, 0x73, 0xcd, 0x5c, 0xeb,
  0xc6, 0x71, 0x1f, 0x6e, 0xd7, 0x58, 0x7e, 0xec,
  0x09, 0x81, 0x1b, 0xad, 0x47, 0x9b, 0x60, 0xb0,
  0xb7, 0x2c, 0xa1, 0xb2, 0x1a, 0x44, 0xe4, 0x93,
  0xe9, 0x4b, 0x0e, 0xf9, 0x45, 0x10, 0x8f, 0xd8,
  0xfb, 0xa2, 0x21, 0x80, 0xdd, 0xef, 0x05, 0x84,
  0x28, 0x3a, 0x6f, 0xd4, 0xae, 0x2b, 0x4e, 0x1c,
  0xa9, 0x59, 0xdb, 0xce, 0x42, 0x0b, 0x8e, 0xb1,
  0xf7, 0x46, 0xea, 0x74, 0x29, 0xc0, 0x7f, 0xac,
  0x18, 0xbb, 0xd3, 0xd0, 0x85, 0xe0, 0x57, 0x0f,
  0xc5, 0x89, 0x15, 0x9e, 0x35, 0xca, 0xa3, 0x14,
  0x40, 0x37, 0x8d, 0x7a, 0x5a, 0x27, 0xf5, 0x43,
  0x2d, 0x7b, 0xe3, 0x04, 0x3b, 0x91, 0x5e, 0xc3,
  0x01, 0x50, 0xe8, 0x3c, 0x82, 0x23, 0xb4, 0xc9,
  0x68, 0xfa, 0xbf, 0x49, 0x48, 0x66, 0x08, 0x19,
  0xb9, 0x4c, 0xcf, 0xed, 0x06, 0xff, 0x9f, 0xd2,
  0xbe, 0x13, 0x94, 0xd5, 0xf3, 0x9c, 0x0c, 0x67,
  0x65, 0x4d, 0xc1, 0xda, 0xdf, 0xc2, 0xcc, 0x88,
  0x63, 0x9d, 0x90, 0xee, 0x9a, 0xf1, 0x3f, 0x0a,
  0xab, 0x8a, 0xd1, 0x64, 0x32, 0x11, 0x2e, 0x4f,
  0x39, 0xaf, 0xa4, 0x7c, 0x1e, 0x4a, 0xf2, 0xb3,
  0xa5, 0x1d, 0x17, 0x30, 0xe7, 0xb8, 0x98, 0x12,
  0xfe, 0xfd, 0x75, 0xb5, 0x6c, 0x41, 0x2f, 0xe2
)
/**
 * Plays the same role for decodeAskString, and it also holds 256 values.
 */
private val askStringTable = intArrayOf(
  0xe2, 0x41, 0x2f, 0x3a, 0x0b, 0x4c, 0x86, 0xaf,
  0x62, 0x84, 0x27, 0xaa, 0x33, 0x64, 0xb9, 0xe1,
  0x7d, 0x8a, 0xfe, 0x0f, 0x81, 0x2b, 0x08, 0x6a,
  0x05, 0x9d, 0x7c, 0xa1, 0xdd, 0xff, 0x50, 0x77,
  0xea, 0xb2, 0xb8, 0xa0, 0x58, 0xfd, 0xf8, 0x5c,
  0x06, 0xa5, 0x11, 0x9b, 0xdc, 0x74, 0xf2, 0xb0,
  0x6e, 0x01, 0xcc, 0x0c, 0x99, 0xc5, 0x02, 0x52,
  0x51, 0x80, 0x97, 0xf3, 0x19, 0x23, 0xcb, 0xc8,
  0x53, 0x88, 0x48, 0x13, 0xe4, 0xc6, 0xac, 0x45,
  0xe7, 0x70, 0x29, 0xa8, 0x43, 0xc1, 0x68, 0x35,
  0xd9, 0xd2, 0xb1, 0x3b, 0x39, 0x90, 0x24, 0x40,
  0x18, 0x31, 0x8b, 0x9c, 0x1c, 0xbf, 0xae, 0x12,
  0x1b, 0x17, 0x22, 0x1a, 0x7b, 0x91, 0x8e, 0xd8,
  0x3f, 0x30, 0xad, 0x8d, 0x4a, 0x1f, 0xc7, 0x0a,
  0x55, 0x49, 0x07, 0xed, 0x44, 0xd6, 0x3c, 0x9e,
  0x8f, 0x9a, 0x15, 0x38, 0x75, 0xca, 0x21, 0xbc,
  0x76, 0x4e, 0xba, 0x6d, 0x71, 0xd0, 0x6b, 0x9f,
  0x79, 0xc3, 0x46, 0x09, 0x4d, 0xf1, 0xcd, 0xb7,
  0x7e, 0x92, 0x25, 0xd5, 0xeb, 0xe6, 0xc2, 0x5d,
  0xcf, 0x5b, 0xf0, 0x2d, 0xa6, 0xa9, 0x10, 0x61,
  0x89, 0x78, 0x36, 0x14, 0xfb, 0xc9, 0xa3, 0x34,
  0xd1, 0xab, 0xfc, 0xdb, 0x57, 0x32, 0xc0, 0xe0,
  0x56, 0xa4, 0x94, 0x5a, 0x2c, 0x04, 0x5f, 0xf9,
  0xde, 0x5e, 0xe5, 0x03, 0xb4, 0xf6, 0x1e, 0xe3,
  0x72, 0x73, 0x95, 0xef, 0xce, 0x16, 0x37, 0xc4,
  0x2a, 0x47, 0x65, 0x54, 0xf5, 0x8c, 0x82, 0x0e,
  0x93, 0x63, 0x0d, 0x3e, 0xf7, 0xd4, 0xbe, 0x28,
  0x60, 0x6f, 0xee, 0xb6, 0x66, 0x69, 0x4f, 0xbb,
  0xdf, 0x42, 0xec, 0xfa, 0xf4, 0x59, 0x85, 0x26,
  0x3d, 0xb5, 0x4b, 0xe8, 0x96, 0x20, 0x6c, 0x7f,
  0x1d, 0xa2, 0x7a, 0x98, 0xb3, 0xbd, 0xd3, 0xa7,
  0xda, 0x00, 0x87, 0x83, 0x67, 0xd7, 0x2e, 0xe9
)

// Splits each blob into length-prefixed chunks and unmasks every chunk into one table entry.
private fun unpackStrings(count: Int, mask: IntArray, first: String, firstLength: Int, firstKey: Int,
                          second: String, secondLength: Int, secondKey: Int): Array<String?> {
  val result = arrayOfNulls<String>(count)
  var next = 0
  for ((blob, initialLength, key) in listOf(Triple(first, firstLength, firstKey), Triple(second, secondLength, secondKey))) {
    if (blob.isEmpty()) continue
    var length = initialLength
    var offset = 0
    while (true) {
      val chars = blob.substring(offset, offset + length).toCharArray()
      for (j in chars.indices) {
        // Each char is xored with key xor mask[j % 7]. Because j restarts at 0 for every chunk,
        // the seven mask values repeat from each chunk's start.
        chars[j] = (chars[j].code xor (key xor mask[j % 7])).toChar()
      }
      // next runs on across both blobs, so the second blob's entries follow the first's. More
      // chunks in total than count throws.
      result[next++] = chars.concatToString().intern()
      offset += length
      // Stops once a chunk reaches the blob's end, while a length that reaches past the end makes
      // substring throw.
      if (offset >= blob.length) break
      length = blob[offset].code
      offset++
    }
  }
  return result
}

// Decodes a table entry once and caches it; the two key bytes come from key2 and key3.
private fun decodeString(key1: Int, key2: Int, key3: Int): String {
  // The slot is key1 xor key3 xor 0x7aac, cut to 16 bits, so key2 plays no part in choosing it.
  val idx = (key1 xor key3 xor 0x7aac) and 0xffff
  if (stringCache[idx] == null) {
    // A missing entry returns at once without filling the cache, so that slot is looked up again
    // on the next call.
    val chars = strings.getOrNull(idx)?.toCharArray() ?: return ""
    // Each starting key byte is taken from key2 xor key3, the low byte for even positions and the
    // next byte for odd ones. The table value at the first char's low byte is subtracted, and the
    // result is wrapped into 0..255; for example, 0x10 - 0x20 = -16 becomes 240.
    var k1 = ((key2 xor key3) and 0xff) - stringTable[chars[0].code and 0xff]
    if (k1 < 0) k1 += 256
    var k2 = (((key2 xor key3) and 0xffff) ushr 8) - stringTable[chars[0].code and 0xff]
    if (k2 < 0) k2 += 256
    for (i in chars.indices) {
      val c = chars[i]
      // Even and odd positions run separate key streams. After each char, its key is rotated right
      // by 3 bits within a byte and xored with the decoded char, so each char depends on all
      // earlier chars of the same parity. For example, 0x81 rotates to 0x30.
      if (i % 2 == 0) {
        chars[i] = (c.code xor k1).toChar()
        k1 = (((k1 ushr 3) or (k1 shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (c.code xor k2).toChar()
        k2 = (((k2 ushr 3) or (k2 shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and cached, so later calls for the same slot return this instance without decoding,
    // and their key2 and key3 are not used.
    stringCache[idx] = chars.concatToString().intern()
  }
  return stringCache[idx]!!
}

/**
 * Uses the same scheme as decodeString over askStrings, askStringTable and askStringCache, but
 * mixes -23471 into the slot instead of 0x7aac.
 */
private fun decodeAskString(key1: Int, key2: Int, key3: Int): String {
  val idx = (key1 xor key3 xor -23471) and 0xffff
  if (askStringCache[idx] == null) {
    val chars = askStrings.getOrNull(idx)?.toCharArray() ?: return ""
    var k1 = ((key2 xor key3) and 0xff) - askStringTable[chars[0].code and 0xff]
    if (k1 < 0) k1 += 256
    var k2 = (((key2 xor key3) and 0xffff) ushr 8) - askStringTable[chars[0].code and 0xff]
    if (k2 < 0) k2 += 256
    for (i in chars.indices) {
      val c = chars[i]
      if (i % 2 == 0) {
        chars[i] = (c.code xor k1).toChar()
        k1 = (((k1 ushr 3) or (k1 shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (c.code xor k2).toChar()
        k2 = (((k2 ushr 3) or (k2 shl 5)) xor chars[i].code) and 0xff
      }
    }
    askStringCache[idx] = chars.concatToString().intern()
  }
  return askStringCache[idx]!!
}
