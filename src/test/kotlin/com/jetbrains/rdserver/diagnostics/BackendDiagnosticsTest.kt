/*
 * Tests backend log collection on the example host. collectLogsBackend packs the host's logs
 * together with those of each client that answers. getLogsFromBackend sends the host's logs to a
 * requesting client once the host user confirms, and getLogsFromClient fetches one client's logs.
 * answerAsClient makes a session answer log requests with the given files, or fail when given
 * null, and it can record what the client receives. Messages.userAnswer stands in for the host
 * user's choice.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.answerAsClient
import com.jetbrains.rdserver.example.makeHostLogs
import com.jetbrains.rdserver.example.zipEntries
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BackendDiagnosticsTest {
  private val controller = Host.controllerSession
  /**
   * This is the project id passed to getLogsFromBackend, built from the project's location hash.
   */
  private val projectId = RdProjectId(Host.project.locationHash)

  /** Runs [action] with remote guests that [answer] for each name, removed afterwards. */
  private fun <T> withGuests(vararg answers: Pair<String, Map<String, String>?>, action: () -> T): T {
    // Each guest is a remote session with its own answer, plus a project session. Both kinds are
    // removed in finally, so later tests see only the controller.
    val guests = answers.map { (name, logs) -> Host.remoteSession(name).also { answerAsClient(it, logs) } }
    val projectSessions = guests.map { Host.projectSession(it) }
    try {
      return action()
    }
    finally {
      (guests + projectSessions).forEach { ClientSessionsManager.removeSession(it) }
    }
  }

  @Test
  fun `collected logs hold the host's folder and the logs of each client that sends them`() {
    makeHostLogs()
    answerAsClient(controller, mapOf("client.log" to "controller\n"))
    // The guest answering null fails to send, yet the collection still completes without it.
    val entries = withGuests("failing guest" to null) { zipEntries(runBlocking { collectLogsBackend(Host.project, true) }) }
    // Host files sit at the archive root, while client files sit under a folder named after the
    // client.
    assertTrue(entries.containsAll(listOf("idea.log", "threads/dump.txt", "controller/client.log")), entries.toString())
    assertTrue(entries.none { it.startsWith("failing") }, entries.toString())
  }

  @Test
  fun `clients of one name get their own prefixes, and without client logs only the host's are packed`() {
    makeHostLogs()
    answerAsClient(controller, mapOf("client.log" to "controller\n"))
    // Both guests share the name twin, so distinct prefixes are checked through the text before
    // the first slash.
    val twins = withGuests("twin" to mapOf("twin.log" to "1"), "twin" to mapOf("twin.log" to "2")) {
      zipEntries(runBlocking { collectLogsBackend(null, true) }).filter { it.endsWith("twin.log") }
    }
    assertEquals(2, twins.map { it.substringBefore('/') }.distinct().size, twins.toString())
    // With false, even with the controller answering, only the host's two entries are packed.
    assertEquals(listOf("idea.log", "threads/dump.txt"), zipEntries(runBlocking { collectLogsBackend(Host.project, false) }))
  }

  @Test
  fun `a controller's request sends the host's logs once the host user agrees`() {
    makeHostLogs()
    val asked = mutableListOf<String>()
    Messages.userAnswer = { asked += it; Messages.OK }
    val received = HashMap<String, ByteArray>()
    answerAsClient(controller, mapOf("client.log" to "controller\n"), received)
    // The controller's client id is put in the coroutine context, so the request runs on the
    // controller's behalf.
    val data = runBlocking(controller.clientId.asContextElement()) { getLogsFromBackend(projectId, controller) }
    assertNotNull(data)
    // Exactly one confirmation is shown to the host user.
    assertEquals(1, asked.size)
    // The upload arrives asynchronously, so the test polls up to 50 times at 100 ms, about five
    // seconds.
    repeat(50) { if (received.isEmpty()) Thread.sleep(100) }
    // The returned data's name is the key under which the client stored the archive.
    assertEquals(listOf("idea.log", "threads/dump.txt"), zipEntries(received.getValue(data!!.name)))
  }

  @Test
  fun `nothing is sent when the host user refuses or the transmission fails`() {
    makeHostLogs()
    val received = HashMap<String, ByteArray>()
    answerAsClient(controller, mapOf("client.log" to "controller\n"), received)
    Messages.userAnswer = { Messages.CANCEL }
    // Cancelling the confirmation gives null.
    assertNull(runBlocking { getLogsFromBackend(projectId, controller) })
    Messages.userAnswer = { Messages.OK }
    val guestWithoutTransmission = Host.remoteSession("no transmission")
    try {
      // A session with no answerAsClient set up cannot take the upload, and that failure also
      // gives null.
      assertNull(runBlocking { getLogsFromBackend(projectId, guestWithoutTransmission) })
    }
    finally {
      ClientSessionsManager.removeSession(guestWithoutTransmission)
    }
    assertTrue(received.isEmpty())
  }

  @Test
  fun `the client's log file is received, and a client with no log is an error`() {
    answerAsClient(controller, mapOf("client.log" to "controller\n", "extra/trace.txt" to "trace\n"))
    // Entries keep their relative paths, so extra/trace.txt stays in its folder.
    assertEquals(listOf("client.log", "extra/trace.txt"), zipEntries(runBlocking { getLogsFromClient(controller) }))
    answerAsClient(controller, null)
    // A client answering null makes the call throw instead of returning empty data.
    assertThrows<LogTransmissionException> { runBlocking { getLogsFromClient(controller) } }
  }

  @Test
  fun `fingerprints are those of the project fingerprints file`(@TempDir dir: Path) {
    // Pointing the system directory at a temporary folder makes the fingerprint file path resolve
    // inside it.
    PathManager.systemDirectory = dir.toString()
    Files.writeString(FingerprintJsonManager().getProjectFingerprintFilePath(), """[{"fingerprint": "a1"}, {"fingerprint": "b2"}]""")
    // The fingerprint field of each JSON entry is read in file order.
    assertEquals(listOf("a1", "b2"), getFingerprints().fingerprints)
  }
}
