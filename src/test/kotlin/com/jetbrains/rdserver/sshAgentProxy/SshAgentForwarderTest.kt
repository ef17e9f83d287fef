/*
 * Runs SshAgentForwarder against a ThinClientAgent and talks to the Unix socket whose path is the
 * forwarder's ipcKey. The tests use real ssh-add and ssh-keygen processes pointed at that socket
 * through SSH_AUTH_SOCK, raw length-prefixed messages, the end of the lifetime and reuse of a
 * given socket path. Every forwarder is bound to one shared lifetime, which end terminates after
 * each test.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.ThinClientAgent
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.time.Duration

class SshAgentForwarderTest {
  /**
   * One lifetime for all forwarders started in a test; terminating it is what shuts them down.
   */
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() {
    lifetime.terminate()
  }

  /**
   * Blocks until the forwarder's suspending start returns, so the returned forwarder already has
   * its socket open.
   */
  private fun start(agent: ThinClientAgent, reuse: String? = null) =
    SshAgentForwarder(lifetime, agent, reuse).also { runBlocking { it.start() } }

  /**
   * Merges stderr into stdout and reads all output before waitFor, so the process cannot stall on
   * a full pipe. Returns the exit code paired with that output.
   */
  private fun run(socket: String, vararg command: String, input: File? = null): Pair<Int, String> {
    val builder = ProcessBuilder(*command).redirectErrorStream(true)
    builder.environment()["SSH_AUTH_SOCK"] = socket
    input?.let { builder.redirectInput(it) }
    val process = builder.start()
    val output = process.inputStream.readAllBytes().decodeToString()
    return process.waitFor() to output
  }

  @Test
  fun `an ssh client lists the client's key and signs with it through the agent`(@TempDir dir: Path) {
    // Skips rather than fails when no PATH entry holds an executable ssh-add.
    assumeTrue(System.getenv("PATH").split(':').any { File(it, "ssh-add").canExecute() }, "ssh-add is not installed")
    val agent = ThinClientAgent()
    val socket = start(agent).ipcKey

    // ssh-add -L prints the agent's key line followed by the thin-client comment and exits 0.
    assertEquals(0 to agent.publicKeyLine + " thin-client\n", run(socket, "ssh-add", "-L"))
    assertTrue(run(socket, "ssh-add", "-l").second.contains("(ED25519)"))

    val key = dir.resolve("key.pub").toFile().apply { writeText(agent.publicKeyLine + "\n") }
    val data = dir.resolve("data").toFile().apply { writeText("signed through the forwarded agent\n") }
    dir.resolve("allowed").toFile().writeText("me ${agent.publicKeyLine}\n")
    // -Y sign writes the signature beside the data as data.sig, signing with the key the agent
    // holds for key.pub.
    assertEquals(0, run(socket, "ssh-keygen", "-Y", "sign", "-f", key.path, "-n", "file", data.path).first)
    // verify reads the signed data from stdin, redirected from the data file, and checks the
    // signature against the allowed-signers file for the principal me.
    val verified = run(socket, "ssh-keygen", "-Y", "verify", "-f", "$dir/allowed", "-I", "me", "-n", "file", "-s", "${data.path}.sig", input = data)
    assertEquals(0, verified.first, verified.second)
  }

  @Test
  fun `no identities, a refused signature and an extension get the protocol's answers`() {
    val socket = start(ThinClientAgent(withKey = false)).ipcKey
    SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { channel ->
      val out = DataOutputStream(Channels.newOutputStream(channel))
      val input = DataInputStream(Channels.newInputStream(channel))
      // Sends one message framed as a 4-byte big-endian length followed by the bytes, each Int cut
      // to its low byte. Then it reads one reply framed the same way.
      fun ask(vararg message: Int): ByteArray {
        out.writeInt(message.size)
        out.write(ByteArray(message.size) { message[it].toByte() })
        return input.readNBytes(input.readInt())
      }
      assertArrayEquals(byteArrayOf(12, 0, 0, 0, 0), ask(11))
      assertArrayEquals(byteArrayOf(5), ask(13, 0, 0, 0, 1, 7, 0, 0, 0, 1, 42, 0, 0, 0, 0))
      assertArrayEquals(byteArrayOf(5), ask(27, 0, 0, 0, 1, 'x'.code))
    }
  }

  @Test
  fun `ending the lifetime closes the agent and removes its socket`() {
    val forwarder = start(ThinClientAgent())
    assertTrue(File(forwarder.ipcKey).exists())
    lifetime.terminate()
    // Waits up to 5000 ms for the forwarder to stop; without the wait it could still be alive when
    // checked.
    forwarder.waitFor(5000)
    assertFalse(forwarder.isAlive())
    assertFalse(File(forwarder.ipcKey).exists())
  }

  @Test
  fun `a free key is reused, a taken one is not, and one that cannot be opened fails the start`(@TempDir dir: Path) {
    val free = dir.resolve("agent.sock").toString()
    // The first start takes the free path; the second finds the path held by the first forwarder
    // and gets a different key.
    assertEquals(free, start(ThinClientAgent(), free).ipcKey)
    assertNotEquals(free, start(ThinClientAgent(), free).ipcKey)
    // A path under a missing directory cannot be opened, so start throws IOException. The timeout
    // makes a hang fail the test instead of stalling the run.
    assertTimeoutPreemptively(Duration.ofSeconds(10)) {
      assertThrows(IOException::class.java) { start(ThinClientAgent(), dir.resolve("missing/agent.sock").toString()) }
    }
  }
}
