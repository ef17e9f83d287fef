/*
 * Serves an SSH agent over a Unix-domain socket whose path is the key. generateKey makes a
 * temporary directory that only its owner may enter and records it, so create can tell the IPC
 * object whether cleanup may delete that directory. Call open before accept. Close stops the
 * server channel, and cleanup then removes the socket file and, for a generated key, its
 * directory.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap

/** Unix-domain sockets: a key is a socket path, in a fresh directory only the user can enter. */
class UnixDomainSocketAgentIpcFactory : SshAgentIpcFactory {
  /**
   * Holds only directories made by this factory, so a key made elsewhere never matches and its
   * directory is left in place.
   */
  private val generatedDirectories = ConcurrentHashMap.newKeySet<Path>()

  override fun generateKey(): String {
    val directory = Files.createTempDirectory("ssh-agent", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
    generatedDirectories.add(directory)
    return directory.resolve("agent.sock").toString()
  }

  override fun exists(key: String): Boolean = Files.exists(Path.of(key))

  override fun create(key: String): SshAgentIpc {
    val path = Path.of(key)
    // A parent is passed on only if this factory made it, so cleanup never deletes a directory it
    // did not create.
    return UnixDomainSocketAgentIpc(key, path, path.parent?.takeIf { it in generatedDirectories })
  }
}

private class UnixDomainSocketAgentIpc(override val key: String, private val path: Path, private val ownDirectory: Path?) : SshAgentIpc {
  @Volatile private var channel: ServerSocketChannel? = null

  // The JDK's unix-domain sockets do not tell the peer's process
  override val requesterProcessInfo: RequesterProcessInfo? get() = null

  override fun open() {
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    // The channel is stored before bind, so close can still shut it if bind throws.
    channel = server
    server.bind(UnixDomainSocketAddress.of(path))
    // Once bind has created the socket file, only its owner may read or write it.
    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
  }

  override fun isOpen(): Boolean = channel?.isOpen == true

  override fun accept(): SshAgentIpc.Streams {
    // Before open there is no channel, and accept reports it as closed.
    val client = (channel ?: throw ClosedChannelException()).accept()
    return SshAgentIpc.Streams(Channels.newInputStream(client), Channels.newOutputStream(client), client)
  }

  override fun close() {
    channel?.close()
  }

  override fun cleanup() {
    // The socket is deleted first so that the directory is empty when its own deletion follows.
    Files.deleteIfExists(path)
    ownDirectory?.let { Files.deleteIfExists(it) }
  }
}
