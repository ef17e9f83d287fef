/*
 * Tests the host side of session startup: the cmdline starter, the listener calls made by
 * runRemoteSessionStarter, RemoteSessionService.connect against a thinClient, the split debugger
 * mode switch and the save-all job. Recorder acts as the RemoteClientSessionListener and records
 * each call. It also records whether the call ran on the EDT under the session's client id and
 * with the session's solution. Tests that change shared state, such as Q.current,
 * AppMode.remoteDevHost and the Registry, put it back in finally blocks.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.split.connection.s.D.s.Q
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.debugger.RemDevServerSplitDebuggerModeEnabler
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.clientReadyListener
import com.jetbrains.rdserver.example.thinClient
import com.jetbrains.rdserver.negotiation.ConnectionState
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.io.File
import javax.swing.SwingUtilities

class StartupTest {
  /** Records the listener's events, with whether each came on the EDT under the client's id. */
  private class Recorder(private val failOnStart: Boolean = false) : RemoteClientSessionListener {
    /**
     * Entries read "init <onEdt> <clientIdMatches>" and "started <sameSolution>", so the expected
     * list ["init true true", "started true"] means every check held.
     */
    val events = mutableListOf<String>()
    override fun beforeProjectSessionInitialized(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl) {
      events += "init ${SwingUtilities.isEventDispatchThread()} ${ClientId.current == projectSession.clientId}"
    }
    override fun projectSessionStarted(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl, solution: Solution) {
      // Throws from the start step, so a test can see the error end the whole run.
      if (failOnStart) error("refused")
      events += "started ${solution === projectSession.solution}"
    }
  }

  companion object {
    /**
     * Runs once before the class: reads Host.project and registers clientReadyListener as a
     * per-client protocol extension listener.
     */
    @JvmStatic @BeforeAll
    fun clientSide() {
      Host.project
      PerClientProtocolExtListenerManager.EP_NAME.registerExtension(clientReadyListener)
    }
  }

  /**
   * Each construction raises the file-level preloaded counter, so a test can tell how many
   * instances the start made.
   */
  class Preloaded { init { preloaded++ } }

  @Test
  fun `cmdline hands the arguments after the command to the host`() {
    // The first argument is the command; only the ones after it reach CommandLineProcessor.
    runBlocking { CommandLineStarter().start(listOf("cmd", "a.txt", "--line", "3")) }
    assertEquals(listOf("a.txt", "--line", "3"), CommandLineProcessor.lastCommandLine)
  }

  @Test
  fun `session start runs its steps in order and preloads the session's services`() {
    val recorder = Recorder()
    val appSession = Host.remoteSession("starter", ClientType.GUEST)
    val projectSession = Host.projectSession(appSession)
    // Registered as a project-session service; the counter rising by exactly one shows the start
    // made one instance.
    projectSession.registerService(Preloaded::class.java, Preloaded::class.java)
    val before = preloaded
    runBlocking {
      runRemoteSessionStarter(appSession, PerClientProtocolExtListenerManager(), projectSession, projectSession.solution, recorder, Host.lifetime.createNested())
    }
    assertEquals(listOf("init true true", "started true"), recorder.events)
    assertEquals(before + 1, preloaded)
  }

  @Test
  fun `a failing step ends the session start with its error`() {
    val appSession = Host.remoteSession("failing", ClientType.GUEST)
    val projectSession = Host.projectSession(appSession)
    val error = assertThrows(IllegalStateException::class.java) {
      runBlocking {
        runRemoteSessionStarter(appSession, PerClientProtocolExtListenerManager(), projectSession, projectSession.solution, Recorder(true), Host.lifetime.createNested())
      }
    }
    assertEquals("refused", error.message)
  }

  /**
   * Starts a thinClient listening locally and connects a new service to its loopback port. silent
   * and askUser let a test make the client stay quiet or have the connection declined.
   */
  private fun connect(clientId: String, recorder: Recorder, silent: Boolean = false, askUser: ((ClientInfo) -> ConnectionState)? = null): RemoteSessionService {
    val client = thinClient(clientId, "far-host", silent)
    val service = RemoteSessionService(Host.project, recorder, askUser)
    runBlocking { service.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), client.localPort)) }
    return service
  }

  @Test
  fun `connect opens the session and starts the accepted client's session`() {
    val recorder = Recorder()
    val service = connect("connecting", recorder)
    assertEquals(listOf("init true true", "started true"), recorder.events)
    val session = ClientSessionsManager.getAppSession(ClientId("connecting"))!!
    assertEquals("far-host", session.name)
    // The connected client becomes the controller, named after the host name the thin client was
    // given.
    assertTrue(session.isController)
    service.lifetime.terminate()
  }

  @Test
  fun `a declined client gets no session`() {
    val recorder = Recorder()
    // askUser answers GUEST_LIMIT_REACHED, so the listener is never called and no app session
    // exists for the id.
    connect("declined", recorder, askUser = { ConnectionState.GUEST_LIMIT_REACHED })
    assertTrue(recorder.events.isEmpty())
    assertNull(ClientSessionsManager.getAppSession(ClientId("declined")))
  }

  @Test
  fun `past the timeout connect gives up`() {
    val recorder = Recorder()
    Q.current = Q(300)
    try {
      connect("silent", recorder, silent = true)
    } finally {
      Q.current = Q(30_000)
    }
    // No events means connect gave up before any session start.
    assertTrue(recorder.events.isEmpty())
  }

  @Test
  fun `split debugger mode needs a remote-dev host, the platform's IDE and the flag`() {
    Registry.setValue("", true)
    assertTrue(RemDevServerSplitDebuggerModeEnabler().useSplitDebuggerMode())
    // With the registry value set the enabler returns true; clearing AppMode.remoteDevHost alone
    // turns it off. The finally restores both for the other tests.
    AppMode.remoteDevHost = false
    try {
      assertFalse(RemDevServerSplitDebuggerModeEnabler().useSplitDebuggerMode())
    } finally {
      AppMode.remoteDevHost = true
      Registry.reset("")
    }
  }

  @Test
  fun `save-all writes every document to its file`() {
    val file = File.createTempFile("save-all", ".txt").apply { deleteOnExit(); writeText("old") }
    (FileDocumentManager.getInstance().getDocument(VirtualFile(file)) as DocumentImpl).text = "edited"
    runBlocking { SaveAllDocumentsJob()() }
    assertEquals("edited", file.readText())
  }
}

/**
 * Kept at file level so Preloaded's init can reach it. It is never reset, so tests compare it
 * against a value saved beforehand.
 */
private var preloaded = 0
