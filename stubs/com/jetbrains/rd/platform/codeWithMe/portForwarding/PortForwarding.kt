// Stand-in for the host platform (plain; see README): the platform's port forwarding types.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

/** A port the IDE forwards: [targetPortNumber] on the side that serves it, [counterpartPortNumber] on the other. */
interface ForwardedPort {
  val configuration: PortConfiguration
  val targetPortNumber: Int
  val counterpartPortNumber: Int
}

class PortPresentation(val name: String)

enum class PortDirectionType { DIRECT, REVERSED }

/** How a port is offered: exposed as a URL, or forwarded over TCP in [TcpForwarding.type]'s direction. */
abstract class PortConfiguration {
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
  open class TcpForwarding(val type: PortDirectionType) : PortConfiguration()
}

/** Marks a TCP forwarding that each client gets for itself, rather than one for all. */
interface PerClientPortConfiguration

fun PortConfiguration.isGlobalForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && this !is PerClientPortConfiguration && type == PortDirectionType.DIRECT

fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && this is PerClientPortConfiguration && type == PortDirectionType.DIRECT

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean =
  this is PortConfiguration.TcpForwarding && this is PerClientPortConfiguration && type == PortDirectionType.REVERSED

fun PortConfiguration.isExposedPort(): Boolean = this is PortConfiguration.UrlExposure

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()
  sealed class Error(val message: String) : PortForwardingResult()
  class PortAlreadyForwarded(val portNumber: Int) : Error("Port $portNumber is already forwarded")
  class PortOutOfValidRange(val portNumber: Int, val validRange: IntRange) : Error("Port $portNumber is out of the valid range $validRange")
  class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port $portNumber would make a cycle")
  class DeclinedByUsers(val portNumber: Int) : Error("Forwarding port $portNumber was declined")
}

class PortAlreadyForwardedException(message: String, val port: ForwardedPort) : Exception(message)

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean
  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
  @Deprecated("Use getPorts()") fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}
