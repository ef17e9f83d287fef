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

  fun List<ForwardedPort>.filterDirectForwardedPorts(): List<ForwardedPort> = buildList {
    for (port in this@filterDirectForwardedPorts) {
      if (port.configuration.isGlobalForwardedPort() ||
          port.configuration.isPerClientDirectForwardedPort()
      ) {
        add(port)
      }
    }
  }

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
  fun List<ForwardedPort>.filterForwardedPortsByTargetPortNumber(
    portDirectionType: PortDirectionType,
    targetPortNumber: Int,
  ): List<ForwardedPort> =
    when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByTargetPortNumber(targetPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByTargetPortNumber(targetPortNumber)
    }

  /**
   * Filters forwarded ports by the counterpart port number based on the specified direction.
   */
  fun List<ForwardedPort>.filterForwardedPortsByCounterpartPortNumber(
    portDirectionType: PortDirectionType,
    counterpartPortNumber: Int,
  ): List<ForwardedPort> =
    when (portDirectionType) {
      PortDirectionType.DIRECT -> filterDirectPortsByCounterpartPortNumber(counterpartPortNumber)
      PortDirectionType.REVERSED -> filterReversePortsByCounterpartPortNumber(counterpartPortNumber)
    }

  fun List<ForwardedPort>.filterBackendForwardedPorts(
    portNumber: Int,
  ): List<ForwardedPort> {
    return filterDirectPortsByTargetPortNumber(portNumber) + filterReversePortsByCounterpartPortNumber(portNumber)
  }

  fun List<ForwardedPort>.filterFrontendForwardedPorts(
    portNumber: Int,
  ): List<ForwardedPort> {
    return filterDirectPortsByCounterpartPortNumber(portNumber) + filterReversePortsByTargetPortNumber(portNumber)
  }

  private fun List<ForwardedPort>.filterDirectPortsByTargetPortNumber(
    targetPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterDirectPortsByTargetPortNumber) {
      val isGlobalForwardedPort = port.configuration.isGlobalForwardedPort()
      if (isGlobalForwardedPort && port.targetPortNumber == targetPortNumber ||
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
      val isGlobalForwardedPort = port.configuration.isGlobalForwardedPort()
      if (isGlobalForwardedPort && port.counterpartPortNumber == counterpartPortNumber ||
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
      val isPerClientReversedForwardedPort =
        port.configuration.isPerClientReversedForwardedPort()
      if (isPerClientReversedForwardedPort && port.targetPortNumber == targetPortNumber
      ) {
        add(port)
      }
    }
  }

  private fun List<ForwardedPort>.filterReversePortsByCounterpartPortNumber(
    counterpartPortNumber: Int,
  ): List<ForwardedPort> = buildList {
    for (port in this@filterReversePortsByCounterpartPortNumber) {
      val isPerClientReversedForwardedPort =
        port.configuration.isPerClientReversedForwardedPort()
      if (isPerClientReversedForwardedPort &&
        port.counterpartPortNumber == counterpartPortNumber
      ) {
        add(port)
      }
    }
  }
}
