package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/** The port forwarding manager the plug-in provides as the platform's [PortForwardingManager] service. Call on the EDT. */
class BackendPortForwardingManager : PortForwardingManagerImpl() {
  /** Forwards [portNumber]: a per-client reversed port once the controller client accepts it, any other at once. */
  suspend fun tryCreatePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet(),
  ): PortForwardingResult =
    if (configuration.isPerClientReversedForwardedPort()) createReversePort(portNumber, configuration, presentation, labels)
    else createDirectPort(portNumber, configuration, presentation, labels)

  @Deprecated(message = "Please use tryCreatePort() method instead.")
  @Suppress("DEPRECATION")
  fun forwardPort(portNumber: Int, labels: Set<String>, configuration: PortConfiguration, presentation: PortPresentation): ForwardedPort =
    createPort(portNumber, labels, configuration, presentation)
}
