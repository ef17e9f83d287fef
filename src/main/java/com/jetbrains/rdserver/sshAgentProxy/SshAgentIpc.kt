package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.codeWithMe.model.RequesterProcessInfo
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Makes the local endpoints an SSH client reaches the forwarded agent through; a key is what the client sets as SSH_AUTH_SOCK. */
interface SshAgentIpcFactory {
  fun generateKey(): String
  fun exists(key: String): Boolean
  fun create(key: String): SshAgentIpc
}

/** One local agent endpoint: opened once, then accepts one client connection at a time. */
interface SshAgentIpc {
  val key: String

  /** The process of the client last accepted, null where the platform cannot tell. */
  val requesterProcessInfo: RequesterProcessInfo?

  @Throws(IOException::class)
  fun open()

  fun isOpen(): Boolean

  /** Blocks until a client connects; after [close] it throws [java.nio.channels.ClosedChannelException]. */
  @Throws(IOException::class)
  fun accept(): Streams

  /** Idempotent; unblocks [accept]. */
  @Throws(IOException::class)
  fun close()

  /** Removes what [open] left behind. */
  fun cleanup()

  class Streams(val inputStream: InputStream, val outputStream: OutputStream, private val connection: Closeable) : Closeable {
    override fun close() = connection.close()
  }
}
