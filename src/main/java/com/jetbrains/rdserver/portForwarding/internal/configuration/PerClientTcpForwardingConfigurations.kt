package com.jetbrains.rdserver.portForwarding.internal.configuration

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType

/** [preferredPortNumber]: the port number wanted on the client's side. */
class PerClientPortAttributes(val preferredPortNumber: Int)

/** A host port that each client gets forwarded to its own machine. */
class PerClientTcpForwardingConfigurationImpl(val attributes: PerClientPortAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.DIRECT), PerClientPortConfiguration

/** A client's port that is forwarded back to the host, once the client accepts it. */
class PerClientTcpReversedForwardingConfigurationImpl(val attributes: PerClientPortAttributes) :
  PortConfiguration.TcpForwarding(PortDirectionType.REVERSED), PerClientPortConfiguration
