package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.File
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.UUID

/**
 * Windows named pipes, where Windows' SSH clients look for an agent: a key is a pipe path.
 * The JDK can connect to a pipe but cannot serve one, so [SshAgentIpc.open] fails here (see README).
 */
class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun generateKey(): String = "\\\\.\\pipe\\ssh-agent-" + UUID.randomUUID()

  override fun exists(key: String): Boolean = File(key).exists()

  override fun create(key: String): SshAgentIpc = object : SshAgentIpc {
    override val key: String = key
    override val requesterProcessInfo: RequesterProcessInfo? get() = null
    override fun open() = throw IOException("Serving the named pipe $key needs native access that the JDK does not give")
    override fun isOpen(): Boolean = false
    override fun accept(): SshAgentIpc.Streams = throw ClosedChannelException()
    override fun close() {}
    override fun cleanup() {}
  }
}
