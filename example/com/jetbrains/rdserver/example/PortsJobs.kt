// The example host's port forwarding jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientPortAttributes
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.utils.LsofInfoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * `ports` inputs, in order: `N` a port forwarded to all clients; `client:N:P` a per-client port, P on the client;
 * `reverse:N:yes|no` a client's port N forwarded back to the host, which the controller client accepts or declines;
 * `legacy:N` the deprecated call that throws on a clash; `remove:N` removes the port N.
 */
val portsJobs: Map<String, (List<String>) -> Unit> = mapOf(
  "ports" to { inputs ->
    Host.application.registerService(PortForwardingManager::class.java, BackendPortForwardingManager::class.java)
    // The service is registered and then fetched and cast, so the job can reach
    // BackendPortForwardingManager's own members, such as getPortForwardingEnabled and removePort.
    // The cast requires that the PortForwardingManager service resolves to that class.
    val manager = Host.application.service<PortForwardingManager>() as BackendPortForwardingManager
    // The controller client's answers, as its user gives them.
    val answers = inputs.filter { it.startsWith("reverse:") }.associate { it.split(":").let { (_, n, a) -> n.toInt() to (a == "yes") } }
    // Reverse-forwarding questions are answered from the map built above, by port number. A port
    // with no `reverse:` input, or with any answer but "yes", is declined. For example,
    // `reverse:5000:yes` maps 5000 to true. If a port appears twice, the later input wins, because
    // associate keeps the last pair.
    Host.controllerSession.protocol.portForwardingModel.askReverseForwardingConfirmation.setSuspend { _, port -> answers[port] ?: false }
    // runBlocking on the EDT dispatcher holds the calling thread until every port call and print
    // below has finished.
    runBlocking(Dispatchers.EDT) {
      // This one direct TCP configuration is shared by the plain-number inputs and the legacy
      // inputs.
      val global = PortConfiguration.TcpForwarding(PortDirectionType.DIRECT)
      // This port is asked for before forwarding is switched on. runCatching turns a thrown error
      // into a printed class name, so the job goes on. Nothing is printed if the call succeeds.
      runCatching { manager.tryCreatePort(1, global, PortPresentation("off")) }
        .onFailure { println("while disabled: refused (${it::class.simpleName})") }
      // Forwarding is switched on before the loop, so every input below is handled while it is
      // enabled.
      manager.getPortForwardingEnabled().set(true)
      // Inputs are handled in the given order, so `remove:N` only finds a port that an earlier
      // input created.
      for (input in inputs) {
        // For `client:N:P`, N is the host port and P is passed to PerClientPortAttributes. A
        // `reverse:N` input passes N in both places.
        val parts = input.split(":")
        // An input with no known prefix is parsed whole as a port number. A stray word therefore
        // throws NumberFormatException out of runBlocking.
        val result: Any = when (parts[0]) {
          "client" -> manager.tryCreatePort(parts[1].toInt(), PerClientTcpForwardingConfigurationImpl(PerClientPortAttributes(parts[2].toInt())),
                                            PortPresentation(input), setOf("client"))
          "reverse" -> manager.tryCreatePort(parts[1].toInt(), PerClientTcpReversedForwardingConfigurationImpl(PerClientPortAttributes(parts[1].toInt())),
                                             PortPresentation(input), setOf("reverse"))
          "legacy" -> try {
            // The deprecated call reports a clash by throwing PortAlreadyForwardedException. The
            // catch turns the exception into a text result that names the clashing port.
            @Suppress("DEPRECATION")
            manager.forwardPort(parts[1].toInt(), setOf("legacy"), global, PortPresentation(input))
          } catch (e: PortAlreadyForwardedException) {
            "PortAlreadyForwardedException, clashing with ${e.port}"
          }
          "remove" -> manager.getPorts().firstOrNull { it.targetPortNumber == parts[1].toInt() }
            ?.let { port -> "removed ${manager.removePort(port)}, valid ${(port as ForwardedPortImpl).isValid}" } ?: "no such port"
          else -> manager.tryCreatePort(input.toInt(), global, PortPresentation(input), setOf("direct"))
        }
        // Success shows its port, and an Error shows its subclass name and message. The strings
        // built by the legacy and remove cases, and whatever forwardPort returns, are printed as
        // they are.
        println("$input: " + when (result) {
          is PortForwardingResult.Success -> "Success ${result.port}"
          is PortForwardingResult.Error -> "${result::class.simpleName}: ${result.message}"
          else -> result
        })
      }
      // This lists every port. The next line lists only the ports created with the "reverse"
      // label.
      println("all ports: ${manager.getPorts()}")
      println("label reverse: ${manager.getPorts("reverse")}")
      // The deprecated per-host-port lookup runs only when the first input is a plain number. For
      // example, the inputs `8080 client:9000:9001` query 8080.
      inputs.firstOrNull()?.toIntOrNull()?.let {
        @Suppress("DEPRECATION")
        println("host port $it: ${manager.getPorts(it)}")
      }
    }
  },
  "port-pids" to { inputs ->
    val port = inputs.firstOrNull()?.toInt() ?: 8080
    // The port defaults to 8080; a first input that is not a number throws. runCatching keeps a
    // failed lookup as a value instead of a thrown exception.
    val pids = runBlocking { runCatching { LsofInfoUtil.getPidsUsingPort(port) } }
    // fold prints either the pid collection or "stopped:" followed by the exception.
    println("pids using port $port: " + pids.fold({ it.toString() }, { "stopped: $it" }))
  },
)
