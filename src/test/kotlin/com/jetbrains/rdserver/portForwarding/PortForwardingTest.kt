/*
 * Tests backend port forwarding in two ways: by running the "ports" and "port-pids" entries of
 * portsJobs and matching their printed output, and by calling BackendPortForwardingManager
 * directly inside withManager. withManager answers the controller's reverse-forwarding
 * confirmation with true, switches forwarding on and runs the block on the EDT. Each direct test
 * therefore starts from a new manager. The helpers global, client and reversed build the three
 * configurations that the tests mix to show clashes between host port numbers and counterpart
 * numbers across directions.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.portsJobs
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientPortAttributes
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class PortForwardingTest {
  private val global = PortConfiguration.TcpForwarding(PortDirectionType.DIRECT)
  private fun client(preferred: Int) = PerClientTcpForwardingConfigurationImpl(PerClientPortAttributes(preferred))
  private fun reversed(port: Int) = PerClientTcpReversedForwardingConfigurationImpl(PerClientPortAttributes(port))
  private val presentation = PortPresentation("test")

  /**
   * Swaps System.out for an auto-flushing buffer while the named job runs, so the job's printed
   * lines become the returned string. The finally puts the saved stream back even when the job
   * throws; without it, later output would go into the buffer. getValue throws if portsJobs has no
   * entry under that name.
   */
  private fun runJob(name: String, vararg inputs: String): String {
    val out = ByteArrayOutputStream()
    val saved = System.out
    System.setOut(PrintStream(out, true))
    try { portsJobs.getValue(name)(inputs.toList()) } finally { System.setOut(saved) }
    return out.toString()
  }

  private fun <T> withManager(block: suspend BackendPortForwardingManager.() -> T): T {
    // The handler is set on the controller session's protocol model before the manager exists, so
    // the reversed ports that tests create here get a true answer.
    Host.controllerSession.protocol.portForwardingModel.askReverseForwardingConfirmation.setSuspend { _, _ -> true }
    // Forwarding is switched on before the block runs; the ports job's output shows that a create
    // made while forwarding is off is refused with IllegalArgumentException.
    val manager = BackendPortForwardingManager().apply { getPortForwardingEnabled().set(true) }
    return runBlocking(Dispatchers.EDT) { manager.block() }
  }

  @Test
  fun `ports job forwards, refuses, asks the client and removes`() {
    // The job works through the arguments. 8080 is given twice so that the second one clashes, and
    // 70000 lies beyond the TCP maximum of 65535. reverse:<port>:<yes|no> sets the client's
    // answer, legacy uses the deprecated call and remove removes the port.
    val out = runJob("ports", "8080", "8081", "8080", "70000", "reverse:3000:yes", "reverse:3001:no", "legacy:8081", "remove:8081")
    assertTrue(out.contains("while disabled: refused (IllegalArgumentException)"), out)
    assertTrue(out.contains("8081: Success ForwardedPort(8081 -> 8081"), out)
    assertTrue(out.contains("8080: PortAlreadyForwarded"), out)
    assertTrue(out.contains("70000: PortOutOfValidRange"), out)
    assertTrue(out.contains("reverse:3000:yes: Success"), out)
    assertTrue(out.contains("reverse:3001:no: DeclinedByUsers"), out)
    // legacy:8081 meets the 8081 port forwarded earlier, so the exception names that existing
    // port.
    assertTrue(out.contains("legacy:8081: PortAlreadyForwardedException, clashing with ForwardedPort(8081"), out)
    assertTrue(out.contains("remove:8081: removed true, valid false"), out)
    assertTrue(out.contains("label reverse: [ForwardedPort(3000 -> 3000"), out)
    assertTrue(out.contains("host port 8080: [ForwardedPort(8080 -> 8080, TcpForwarding, [direct])]"), out)
  }

  @Test
  fun `port-pids runs as far as the hidden lsof command lets it`() {
    // which exits non-zero when lsof is not on the PATH. In that case, or off Linux, the job
    // prints null; otherwise the test expects it to stop with an IOException.
    val noLsof = ProcessBuilder("which", "lsof").start().waitFor() != 0
    val out = runJob("port-pids", "8080")
    val expected = if (!SystemInfo.isLinux || noLsof) "null" else "stopped: java.io.IOException"
    assertTrue(out.startsWith("pids using port 8080: $expected"), out)
  }

  @Test
  fun `ports clash across directions through their counterpart numbers`() = withManager {
    assertTrue(tryCreatePort(3000, reversed(3000), presentation) is PortForwardingResult.Success)
    // A reversed port and a global port on the same number 3000 clash.
    assertTrue(tryCreatePort(3000, global, presentation) is PortForwardingResult.PortAlreadyForwarded)
    // client(9082) asks for 9082 as the preferred counterpart, so the per-client port on 8082
    // carries 9082 as its counterpart number.
    val perClient = (tryCreatePort(8082, client(9082), presentation) as PortForwardingResult.Success).port
    assertEquals(9082, perClient.counterpartPortNumber)
    // A reversed port on 9082 clashes with that counterpart number, while the global port on 9082
    // on the next step does not.
    assertTrue(tryCreatePort(9082, reversed(9082), presentation) is PortForwardingResult.PortAlreadyForwarded)
    assertTrue(tryCreatePort(9082, global, presentation) is PortForwardingResult.Success)
  }

  @Test
  fun `legacy call on a reversed port names the clashing client port`() = withManager {
    val existing = (tryCreatePort(3000, reversed(3000), presentation) as PortForwardingResult.Success).port
    @Suppress("DEPRECATION")
    val e = assertThrows<PortAlreadyForwardedException> { forwardPort(3000, emptySet(), reversed(3000), presentation) }
    assertSame(existing, e.port)
  }

  @Test
  fun `reversed port fails with no controller client to ask`() {
    // With the controller session removed there is no client to ask, so the reversed create throws
    // and leaves no port behind. The finally adds the session back for the other tests that use
    // Host.controllerSession.
    ClientSessionsManager.removeSession(Host.controllerSession)
    try {
      withManager {
        assertThrows<IllegalStateException> { tryCreatePort(3000, reversed(3000), presentation) }
        assertTrue(getPorts().isEmpty())
      }
    } finally {
      ClientSessionsManager.addSession(Host.controllerSession)
    }
  }

  @Test
  fun `lookups keep to their label, direction and registry`() = withManager {
    // Ports are created with label sets, and getPorts(label) returns only the ports that carry
    // that label.
    val direct = (tryCreatePort(3000, global, presentation, setOf("web")) as PortForwardingResult.Success).port
    tryCreatePort(4000, reversed(4000), presentation, setOf("db"))
    // A UrlExposure on 3000 does not clash with the direct 3000 and counts toward getPorts().
    // After the direct port is removed, it and the reversed 4000 make the 2.
    tryCreatePort(3000, PortConfiguration.UrlExposure("http://localhost:3000"), presentation)
    assertEquals(listOf(direct), getPorts("web"))
    @Suppress("DEPRECATION")
    assertEquals(emptyList<Any>(), getPorts(4000))
    // removePort returns true only the first time; the second call has nothing left to remove.
    assertTrue(removePort(direct))
    assertFalse(removePort(direct))
    assertEquals(2, getPorts().size)
  }
}
