// The example host's log and SSH agent jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SshAgentIdentity
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.codeWithMe.model.diagnosticsModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsHost
import com.jetbrains.rdserver.diagnostics.FileTransmissionHost
import com.jetbrains.rdserver.diagnostics.collectLogsBackend
import com.jetbrains.rdserver.diagnostics.getFingerprints
import com.jetbrains.rdserver.diagnostics.getLogsFromBackend
import com.jetbrains.rdserver.diagnostics.getLogsFromClient
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwarder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** The thin client's SSH agent: an Ed25519 key pair made at start, real signatures; [refuse] answers every sign request with a failure. */
class ThinClientAgent(withKey: Boolean = true, private val refuse: Boolean = false) : SshAgentConnection {
  private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  /** The public key blob in the SSH wire format. */
  val publicKeyBlob: ByteArray = sshStrings("ssh-ed25519".toByteArray(), keys.public.encoded.copyOfRange(keys.public.encoded.size - 32, keys.public.encoded.size))
  private val identities = if (withKey) listOf(SshAgentIdentity(publicKeyBlob, "thin-client".toByteArray())) else emptyList()

  override fun requestIdentities(arg: RequestIdentitiesArg): List<SshAgentIdentity> = identities

  override fun sign(arg: SignRequestArg): SignRequestResult {
    if (refuse || identities.none { it.publicKey.contentEquals(arg.publicKey) }) return FailureSignRequestResult()
    val signature = Signature.getInstance("Ed25519").apply { initSign(keys.private); update(arg.data) }.sign()
    return SuccessSignRequestResult(sshStrings("ssh-ed25519".toByteArray(), signature))
  }

  /** The public key as an OpenSSH public key line. */
  val publicKeyLine: String get() = "ssh-ed25519 " + java.util.Base64.getEncoder().encodeToString(publicKeyBlob)

  private fun sshStrings(vararg parts: ByteArray): ByteArray = ByteArrayOutputStream().also { bytes ->
    DataOutputStream(bytes).use { out -> parts.forEach { out.writeInt(it.size); out.write(it) } }
  }.toByteArray()
}

/** Registers the plug-in's per-session services, as the IDE does for each client session. */
fun registerDiagnosticsServices(session: ClientAppSession) {
  session.registerService(BackendDiagnosticsHost::class.java, BackendDiagnosticsHost::class.java)
  session.registerService(FileTransmissionHost::class.java, FileTransmissionHost::class.java)
}

/** The client's side: it answers a log request with a zip of [logs] (null: it sends none) and keeps the files it is sent in [received]. */
fun answerAsClient(session: RemoteAppSessionImpl, logs: Map<String, String>?, received: MutableMap<String, ByteArray> = HashMap()) {
  registerDiagnosticsServices(session)
  val request = FileTransmissionRequest("${session.name}-logs.zip", UUID.randomUUID())
  session.protocol.diagnosticsModel.getLog.setSuspend { _, _ -> if (logs == null) null else request }
  session.protocol.fileTransmissionModel.receiveFile.setSuspend { _, asked ->
    check(asked == request && logs != null) { "No file under $asked" }
    ByteArrayOutputStream().also { bytes ->
      ZipOutputStream(bytes).use { zip -> logs.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()
  }
  session.protocol.fileTransmissionModel.sendFile.setSuspend { _, (sent, content) -> received[sent.name] = content }
}

/** Points the IDE's log folder at a fresh one holding two files. */
fun makeHostLogs(): File = Files.createTempDirectory("host-log").toFile().also {
  PathManager.logDirectory = it.path
  File(it, "idea.log").writeText("host log\n")
  File(it, "threads/dump.txt").apply { parentFile.mkdirs() }.writeText("threads\n")
}

fun zipEntries(zip: File): List<String> = ZipFile(zip).use { file -> file.entries().toList().map { it.name }.sorted() }

fun zipEntries(zip: ByteArray): List<String> =
  ZipInputStream(zip.inputStream()).use { input -> generateSequence { input.nextEntry }.map { it.name }.toList().sorted() }

val logsJobs: Map<String, (List<String>) -> Unit> = mapOf(
  // ssh-agent [seconds] [no-keys] [refuse]: serves until stdin closes, or for the given seconds
  "ssh-agent" to { args ->
    val agent = ThinClientAgent(withKey = "no-keys" !in args, refuse = "refuse" in args)
    val lifetime = Host.lifetime.createNested()
    val forwarder = SshAgentForwarder(lifetime, agent, null)
    runBlocking { forwarder.start() }
    println("SSH_AUTH_SOCK=${forwarder.ipcKey}")
    println("client key: ${agent.publicKeyLine}")
    System.out.flush()
    val seconds = args.firstOrNull()?.toLongOrNull()
    if (seconds != null) Thread.sleep(seconds * 1000) else System.`in`.readAllBytes()
    lifetime.terminate()
    forwarder.waitFor(5000)
    println("agent closed; socket removed: ${!File(forwarder.ipcKey).exists()}")
  },
  // collect-logs: the host's two log files, the controller's logs arrive, a guest's do not
  "collect-logs" to {
    makeHostLogs()
    answerAsClient(Host.controllerSession, mapOf("client.log" to "controller log\n"))
    answerAsClient(Host.remoteSession("broken guest").also { Host.projectSession(it) }, null)
    val zip = runBlocking { collectLogsBackend(Host.project, true) }
    println("zip: $zip")
    zipEntries(zip).forEach { println("  $it") }
  },
  // send-logs [ok|cancel]: the controller asks for the host's logs; the host user answers
  "send-logs" to { args ->
    makeHostLogs()
    Messages.userAnswer = { message -> println("asked: $message"); if (args.firstOrNull() == "cancel") Messages.CANCEL else Messages.OK }
    val received = HashMap<String, ByteArray>()
    val session = Host.controllerSession
    answerAsClient(session, mapOf("client.log" to "controller log\n"), received)
    val data = runBlocking(session.clientId.asContextElement()) { getLogsFromBackend(RdProjectId(Host.project.locationHash), session) }
    println(if (data == null) "nothing sent" else "sent: name=\"${data.name}\" uuid=${data.uuid}")
    repeat(50) { if (data != null && received.isEmpty()) Thread.sleep(100) }
    received.forEach { (name, content) -> println("client received \"$name\": ${zipEntries(content)}") }
  },
  // client-logs [none]: the host receives the controller's log file; with none the client sends no request
  "client-logs" to { args ->
    answerAsClient(Host.controllerSession, if ("none" in args) null else mapOf("client.log" to "controller log\n", "extra/trace.txt" to "trace\n"))
    try {
      val file = runBlocking { getLogsFromClient(Host.controllerSession) }
      println("received: $file ${zipEntries(file)}")
    }
    catch (e: LogTransmissionException) {
      println("no log: $e")
    }
  },
  // fingerprints [fingerprint...]: the IDE's fingerprints file holds the given ones
  "fingerprints" to { args ->
    PathManager.systemDirectory = Files.createTempDirectory("host-system").toString()
    Files.writeString(FingerprintJsonManager().getProjectFingerprintFilePath(), args.joinToString(",", "[", "]") { "{\"fingerprint\": \"$it\"}" })
    println("fingerprints: ${getFingerprints().fingerprints}")
  },
)
