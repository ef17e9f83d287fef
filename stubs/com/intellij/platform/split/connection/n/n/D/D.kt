// Stand-in for the host platform (plain; see README): the connection library's connector and session, over a TCP socket.
package com.intellij.platform.split.connection.n.n.D

import com.intellij.platform.split.connection.n.D.s.f
import com.intellij.platform.split.connection.n.Q
import com.intellij.platform.split.connection.n.WireStatus
import com.intellij.platform.split.connection.n.m
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.BufferedReader
import java.net.InetSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

/**
 * Connection settings: [n] connects to [address] and opens the session once the peer greets with
 * `<clientId> <hostName>`; the session is closed when its lifetime ends.
 */
class Y(val address: InetSocketAddress) {
  suspend fun n(lifetime: LifetimeDefinition): j = runInterruptible(Dispatchers.IO) {
    try {
      val channel = SocketChannel.open(address)
      lifetime.onTermination { channel.close() }
      val reader = Channels.newInputStream(channel).bufferedReader()
      val hello = (reader.readLine() ?: error("Closed before the handshake")).split(' ')
      j(channel, reader, f(hello[0], hello.getOrElse(1) { "" }))
    } catch (e: ClosedByInterruptException) {
      throw InterruptedException().apply { initCause(e) }
    }
  }
}

/** An open session; its wire is alive until the peer hangs up. */
class j(private val channel: SocketChannel, reader: BufferedReader, private val result: f) {
  val wire = m(channel.remoteAddress.toString(), true)

  init {
    wire.n()!!.value = Q.B
    thread(isDaemon = true, name = "session $wire") {
      runCatching { while (reader.read() >= 0) continue }
      wire.n()!!.value = WireStatus.Closed
    }
  }

  fun n(): Handshake = Handshake(result)
  fun close() = channel.close()
}

class Handshake(private val result: f) {
  suspend fun D(): f = result
}
