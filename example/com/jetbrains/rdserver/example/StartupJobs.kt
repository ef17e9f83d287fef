// The example host's session jobs: cmdline, negotiate, connect, session-start, split-debugger, save-all.
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientType
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.split.connection.n.m
import com.intellij.platform.split.connection.s.D.s.Q
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.debugger.RemDevServerSplitDebuggerModeEnabler
import com.jetbrains.rdserver.negotiation.ConnectionState
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListener
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager
import com.jetbrains.rdserver.startup.ClientInfo
import com.jetbrains.rdserver.startup.CommandLineStarter
import com.jetbrains.rdserver.startup.CoroutineState
import com.jetbrains.rdserver.startup.RemoteSessionService
import com.jetbrains.rdserver.startup.SaveAllDocumentsJob
import com.jetbrains.rdserver.startup.runRemoteSessionStarter
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The IDE's session listener: prints what it learns. */
object PrintingSessionListener : RemoteClientSessionListener {
  override fun beforeProjectSessionInitialized(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl) =
    println("before init: ${projectSession.name}")
  override fun projectSessionStarted(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl, solution: Solution) =
    println("started: ${projectSession.name}")
}

/** The thin client's side: once it gets the solution it says it is ready for extensions. */
val clientReadyListener = PerClientProtocolExtListener { projectSession, solution ->
  println("client got the solution of ${projectSession.name}")
  solution.solutionLifecycle.readyForExtsRegistration.value = true
}

/** A project-session service the IDE registers; it says when it is made. */
class GreetingService(session: ClientProjectSession) {
  init { println("service made for ${session.name}") }
}

/** A thin client listening on this machine: it greets the backend with `<clientId> <hostName>` (unless silent) and stays. */
fun thinClient(clientId: String, hostName: String, silent: Boolean = false): ServerSocket {
  val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  thread(isDaemon = true) {
    runCatching {
      val socket = server.accept()
      if (!silent) socket.getOutputStream().write("$clientId $hostName\n".toByteArray())
      while (socket.getInputStream().read() >= 0) continue
      println("client $clientId: connection closed")
    }
  }
  return server
}

private fun registerClientSide() {
  if (clientReadyListener !in PerClientProtocolExtListenerManager.EP_NAME.extensionList)
    PerClientProtocolExtListenerManager.EP_NAME.registerExtension(clientReadyListener)
}

val startupJobs: Map<String, (List<String>) -> Unit> = mapOf(
  // cmdline [args...]: the IDE starts the command with its name first
  "cmdline" to { args ->
    runBlocking { CommandLineStarter().start(listOf("cmd") + args) }
    println("CommandLineProcessor got: ${CommandLineProcessor.lastCommandLine}")
  },
  // negotiate <host user's answer: a ConnectionState or -> <wire[+]>...: a trailing + marks a wire the client was accepted on
  "negotiate" to { args ->
    val answer = args.firstOrNull()?.takeIf { it != "-" }?.let { ConnectionState.valueOf(it) }
    val state = CoroutineState(Host.project, PrintingSessionListener, answer?.let { a -> { _: ClientInfo -> a } })
    val info = ClientInfo("client", "client-host")
    val wires = args.drop(1).map { m(it.removeSuffix("+"), it.endsWith("+")) }
    val results = wires.map { state.acceptWire(it, info) }
    wires.zip(results).forEach { (wire, result) -> println("$wire: ${result.get()}") }
  },
  // connect [clientId] [hostName] [timeoutMs] [silent]: a thin client on this machine; the backend connects to it
  "connect" to { args ->
    registerClientSide()
    val clientId = args.getOrElse(0) { "thin-client" }
    args.getOrNull(2)?.let { Q.current = Q(it.toLong()) }
    val client = thinClient(clientId, args.getOrElse(1) { "client-host" }, args.getOrNull(3) == "silent")
    val service = RemoteSessionService(Host.project, PrintingSessionListener)
    runBlocking { service.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), client.localPort)) }
    println("session: ${ClientSessionsManager.getAppSession(ClientId(clientId)) ?: "none"}")
    service.lifetime.terminate()
  },
  // session-start [clientName]: runs the session-start steps for a new remote controller
  "session-start" to { args ->
    registerClientSide()
    val appSession = Host.remoteSession(args.getOrElse(0) { "client" }, ClientType.CONTROLLER)
    val projectSession = Host.projectSession(appSession)
    projectSession.registerService(GreetingService::class.java, GreetingService::class.java)
    runBlocking {
      runRemoteSessionStarter(appSession, PerClientProtocolExtListenerManager(), projectSession, projectSession.solution,
                              PrintingSessionListener, Host.lifetime.createNested())
    }
  },
  // split-debugger <remoteDevHost true|false> <platform prefix> <registry flag true|false>
  "split-debugger" to { args ->
    AppMode.remoteDevHost = args.getOrElse(0) { "true" }.toBoolean()
    System.setProperty("idea.platform.prefix", args.getOrElse(1) { "idea" })
    Registry.setValue("", args.getOrElse(2) { "false" }) // the flag's key is a hidden value, blank
    println("split debugger mode: ${RemDevServerSplitDebuggerModeEnabler().useSplitDebuggerMode()}")
  },
  // save-all <file> <text>: the host edits the file's document to the text; all documents are saved
  "save-all" to { args ->
    Host.application
    val file = File(args[0])
    (FileDocumentManager.getInstance().getDocument(VirtualFile(file)) as DocumentImpl).text = args.getOrElse(1) { "" }
    println("on disk before: ${file.readText()}")
    runBlocking { SaveAllDocumentsJob()() }
    println("on disk after: ${file.readText()}")
  },
)
