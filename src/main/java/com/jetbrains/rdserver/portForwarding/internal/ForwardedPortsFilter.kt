/*
 * Selects subsets of a list of forwarded ports by direction and by port number, holding no state.
 * A port counts as direct when its configuration is global or per-client direct, and as reversed
 * only when it is per-client reversed. The public functions branch on PortDirectionType and hand
 * off to private extension filters. Those filters join the direction test with an equality check
 * on targetPortNumber or counterpartPortNumber. Each filter returns a new list in input order, and
 * an empty input gives an empty result.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

internal object ForwardedPortsFilter {
  private val logger = Logger.getInstance(ForwardedPortsFilter::class.java)

  /**
   * Filters forwarded ports by their direction.
   */
  fun List<ForwardedPort>.filterPortsByDirection(
    direction: PortDirectionType,
  ): List<ForwardedPort> =
    when (direction) {
      PortDirectionType.DIRECT -> filterDirectForwardedPorts()
      PortDirectionType.REVERSED -> filterReverseForwardedPorts()
    }

  /**
   * Global ports are grouped with direct ports here, so they never appear in the reversed result.
   */
  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> = buildList {
    for (port in this@filterDirectForwardedPorts) {
      if (port.configuration.isGlobalForwardedPort() ||
          port.configuration.isPerClientDirectForwardedPort()
      ) {
        add(port)
      }
    }
  }

  /**
   * Only per-client reversed configurations pass, so a global port is left out even though it is
   * forwarded.
   */
  fun List<ForwardedPort>.filterReverseForwardedPorts(): List<ForwardedPort> = buildList {
    for (port in this@filterReverseForwardedPorts) {
      if (port.configuration.isPerClientReversedForwardedPort()) {
        add(port)
      }
    }
  }

  /**
   * Filters forwarded ports by the target port number based on the specified direction.
   */
  fun filterForwardedPortsByTargetPortNumber(
    ports: List<ForwardedPort>,
    portDirectionType: PortDirectionType,
    targetPortNumber: Int,
  ): List<ForwardedPort> =
    when (portDirectionType) {
      // The target number is compared against targetPortNumber for either direction; only the
      // direction test differs.
      PortDirectionType.DIRECT -> ports.filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> ports.filterReversePortsByTargetPortNumber(targetPortNumber)
    }

  /**
   * Filters forwarded ports by the counterpart port number based on the specified direction.
   */
  fun filterForwardedPortsByCounterpartPortNumber(
    ports: List<ForwardedPort>,
    portDirectionType: PortDirectionType,
    counterpartPortNumber: Int,
  ): List<ForwardedPort> =
    when (portDirectionType) {
      PortDirectionType.DIRECT -> ports.filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> ports.filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }

  fun filterBackendForwardedPorts(
    ports: List<ForwardedPort>,
    portNumber: Int,
  ): List<ForwardedPort> {
    // Finds ports whose backend-side number is portNumber, which is the target for direct ports
    // and the counterpart for reversed ones. Direct matches come first, then reversed ones, joined
    // with plus. For example, with 8080, a direct port with target 8080 and a reversed port with
    // counterpart 8080 are both returned, in that order.
    return ports.filterDirectPortsByTargetPortNumber(portNumber) + ports.filterReversePortsByCounterpartPortNumber(portNumber)
  }

  fun filterFrontendForwardedPorts(
    ports: List<ForwardedPort>,
    portNumber: Int,
  ): List<ForwardedPort> {
    // Mirrors the backend lookup with the fields swapped: counterpart for direct ports and target
    // for reversed ones.
    return ports.filterDirectPortsByCounterpartPortNumber(portNumber) + ports.filterReversePortsByTargetPortNumber(portNumber)
  }

  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(
    targetPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterDirectPortsByTargetPortNumber) {
      // Amounts to a port that is global or per-client direct and whose targetPortNumber equals
      // the argument.
      if (port.configuration.isGlobalForwardedPort() && port.targetPortNumber == targetPortNumber ||
          port.configuration.isPerClientDirectForwardedPort() && port.targetPortNumber == targetPortNumber
      ) {
        add(port)
      }
    }
  }

  private fun List<ForwardedPort>.filterDirectPortsByCounterpartPortNumber(
    counterpartPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterDirectPortsByCounterpartPortNumber) {
      // Same direction test as the target filter, but it compares counterpartPortNumber instead.
      if (port.configuration.isGlobalForwardedPort() && port.counterpartPortNumber == counterpartPortNumber ||
          port.configuration.isPerClientDirectForwardedPort() && port.counterpartPortNumber == counterpartPortNumber
      ) {
        add(port)
      }
    }
  }

  private fun List<ForwardedPort>.filterReversePortsByTargetPortNumber(
    targetPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterReversePortsByTargetPortNumber) {
      if (port.configuration.isPerClientReversedForwardedPort() && port.targetPortNumber == targetPortNumber
      ) {
        add(port)
      }
    }
  }

  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(
    counterpartPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterReversePortsByCounterpartPortNumber) {
      if (port.configuration.isPerClientReversedForwardedPort() &&
        port.counterpartPortNumber == counterpartPortNumber
      ) {
        add(port)
      }
    }
  }
}
