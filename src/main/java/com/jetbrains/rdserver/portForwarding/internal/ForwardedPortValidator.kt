/*
 * Checks a new forwarded port against the ports already forwarded and returns a
 * PortForwardingResult for the first problem found, or null when the port is acceptable.
 * validatePort picks a check by the port's configuration kind. Direct-style ports are checked for
 * range, duplicate backend forwarding and cycles; reversed ones for range, duplicate frontend
 * forwarding and cycles; exposed ones for range alone. Cycle detection pairs direct and reversed
 * ports that share both target and counterpart numbers. Message prefixes come from decryptString,
 * which decrypts entries of a table unpacked once when the object initialises and caches each
 * result.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientDirectForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

internal object ForwardedPortValidator {
  // per-character masks used when unpacking the packed string table
  private val segmentMasks = intArrayOf(124, 17, 30, 67, 108, 38, 77)

  // key offsets chosen by the first character of an encrypted string
  private val keyOffsets = intArrayOf(
    148, 213, 239, 4, 18, 2, 255, 91, 47, 101, 83, 63, 20, 225, 210, 215,
    170, 161, 10, 9, 234, 23, 229, 250, 103, 169, 44, 248, 181, 74, 11, 127,
    204, 94, 25, 147, 124, 116, 92, 114, 123, 247, 112, 41, 58, 205, 226, 133,
    156, 15, 150, 152, 206, 37, 243, 160, 79, 136, 31, 32, 154, 118, 66, 232,
    166, 57, 178, 55, 164, 168, 134, 190, 99, 145, 137, 254, 162, 67, 208, 176,
    126, 249, 251, 53, 82, 219, 139, 192, 237, 16, 12, 64, 165, 40, 194, 43,
    14, 68, 87, 75, 230, 56, 142, 59, 0, 195, 1, 128, 132, 202, 48, 233,
    174, 22, 138, 115, 35, 98, 217, 76, 223, 246, 207, 146, 200, 90, 108, 253,
    179, 85, 184, 21, 180, 131, 236, 50, 121, 244, 3, 122, 175, 62, 155, 51,
    196, 19, 84, 24, 186, 89, 29, 149, 197, 113, 228, 102, 104, 93, 252, 81,
    220, 173, 78, 117, 201, 159, 105, 144, 46, 182, 216, 100, 185, 27, 231, 71,
    96, 135, 240, 49, 130, 26, 60, 140, 69, 143, 245, 38, 227, 188, 39, 158,
    5, 203, 88, 235, 199, 7, 221, 153, 33, 36, 95, 54, 109, 189, 141, 97,
    198, 157, 212, 177, 80, 72, 42, 163, 73, 34, 238, 30, 211, 129, 110, 120,
    151, 17, 119, 241, 171, 13, 70, 218, 193, 191, 6, 86, 187, 111, 45, 61,
    167, 65, 77, 106, 242, 222, 52, 183, 214, 8, 224, 28, 125, 107, 209, 172
  )

  /**
   * Property initialisers run in declaration order, so segmentMasks is already set when
   * decodeStringTable runs here; decryptString later reads entries from this table by index.
   */
  private val encryptedStrings: Array<String?> = decodeStringTable()
  /**
   * Cache of decrypted entries, indexed like encryptedStrings; a slot stays null until
   * decryptString first fills it.
   */
  private val decryptedStrings = arrayOfNulls<String>(8)

  private val logger = Logger.getInstance(ForwardedPortValidator::class.java)

  /**
   * Validates [port] against the already forwarded [ports]
   */
  fun validatePort(
    ports: List<ForwardedPort>,
    port: ForwardedPort
  ): PortForwardingResult? {
    val portConfiguration = port.configuration
    // Branches are tried in order, so a configuration matching several predicates is handled by
    // the first one; any other configuration kind makes error throw IllegalStateException with the
    // decrypted prefix plus its class name.
    val result = when {
      portConfiguration.isGlobalForwardedPort() || portConfiguration.isPerClientDirectForwardedPort() -> validateDirectPort(
        ports,
        port)
      portConfiguration.isPerClientReversedForwardedPort() -> validateReversePort(ports, port)
      portConfiguration.isExposedPort() -> validateExposedPort(port)
      else -> error(decryptString(-1140519313, -1140496366, -1140515338) + portConfiguration::class.simpleName)
    }
    // The lambda builds the message only when debug logging is enabled.
    logger.debug { decryptString(-1140519314, 1140510123, -1140515338) + result }
    return result
  }

  /**
   * Validates that port is in the valid range
   */
  fun validatePortInRange(portNumber: Int): PortForwardingResult? =
    if (portNumber in PortForwardingConfiguration.validPortsRange) {
      // Null signals a valid port, the same convention the other validators return.
      null
    } else {
      PortForwardingResult.PortOutOfValidRange(portNumber, PortForwardingConfiguration.validPortsRange)
    }

  /**
   * Validates global or per client direct forwarding port
   */
  private fun validateDirectPort(
    ports: List<ForwardedPort>,
    forwardedPort: ForwardedPort
  ): PortForwardingResult? {
    // Guards against being called for another configuration kind; require throws
    // IllegalArgumentException whose message is the decrypted prefix plus the class name.
    require(forwardedPort.configuration.isGlobalForwardedPort()
            || forwardedPort.configuration.isPerClientDirectForwardedPort()) {
      decryptString(1655708201, 1655716228, 1655703990) + forwardedPort.configuration.javaClass.simpleName
    }

    val targetPort = forwardedPort.targetPortNumber

    // Checks run in a fixed order and the first failure is returned, so an out-of-range port is
    // reported as such even if it is also already forwarded.
    val portInRangeValidationResult = validatePortInRange(targetPort)
    if (portInRangeValidationResult != null) return portInRangeValidationResult

    // Any existing backend-side forwarding of the same target number rejects the new port.
    if (ForwardedPortsFilter.filterBackendForwardedPorts(ports, targetPort).isNotEmpty())
      return PortForwardingResult.PortAlreadyForwarded(targetPort)

    if (ports.isBackendCyclicForwarding(targetPort))
      return PortForwardingResult.CyclicForwardingError(targetPort)

    return null
  }

  /**
   * Validates per client reversed forwarding port
   */
  private fun validateReversePort(
    ports: List<ForwardedPort>,
    forwardedPort: ForwardedPort
  ): PortForwardingResult? {
    require(forwardedPort.configuration.isPerClientReversedForwardedPort()) {
      decryptString(2089270730, 2089259293, 2089266772) + forwardedPort.configuration.javaClass.simpleName
    }

    val targetPort = forwardedPort.targetPortNumber

    // Same order as validateDirectPort, but duplicates and cycles are looked up on the frontend
    // side.
    validatePortInRange(targetPort)?.let { return it }

    if (ForwardedPortsFilter.filterFrontendForwardedPorts(ports, targetPort).isNotEmpty())
      return PortForwardingResult.PortAlreadyForwarded(targetPort)

    if (ports.isFrontendCyclicForwarding(targetPort))
      return PortForwardingResult.CyclicForwardingError(targetPort)

    return null
  }

  private fun validateExposedPort(forwardedPort: ForwardedPort): PortForwardingResult? {
    require(forwardedPort.configuration.isExposedPort()) {
      decryptString(598894290, 598868580, 598897999) + forwardedPort.configuration::class.simpleName
    }

    // Exposed ports are checked only for range; the existing ports are not consulted.
    return validatePortInRange(forwardedPort.targetPortNumber)
  }

  /**
   * Checks the port for cyclic forwarding both as a backend and as a frontend port
   */
  private fun List<ForwardedPort>.isCyclicForwarding(portNumber: Int) =
    isBackendCyclicForwarding(portNumber) || //case: check port as backend
    isFrontendCyclicForwarding(portNumber)     //case: check port as frontend

  /**
   * Checks direct ports targeting [targetPort] against reversed ports whose counterpart is [targetPort]
   */
  private fun List<ForwardedPort>.isBackendCyclicForwarding(
    targetPort: Int,
  ): Boolean {
    // A cycle needs candidates on both sides, so either list being empty returns false before the
    // nested scan.
    val backendForwardedPorts =
      ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(this, PortDirectionType.DIRECT, targetPort)
    if (backendForwardedPorts.isEmpty()) return false
    val frontendForwardedPorts =
      ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(this, PortDirectionType.REVERSED, targetPort)
    if (frontendForwardedPorts.isEmpty()) return false

    // Every direct/reversed pair is compared, and the non-local return exits on the first match.
    backendForwardedPorts.forEach { backend ->
      frontendForwardedPorts.forEach { frontend ->
        // if target ports equal to each other and backend.counterpart equal to frontend.counterpart than cycle
        if (isPortsCauseCyclicForwarding(backend, frontend)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Checks direct ports whose counterpart is [targetPort] against reversed ports targeting [targetPort]
   */
  private fun List<ForwardedPort>.isFrontendCyclicForwarding(targetPort: Int): Boolean {
    // Mirror of isBackendCyclicForwarding with the roles swapped: direct ports are selected by
    // counterpart and reversed ports by target.
    val frontendForwardedPorts =
      ForwardedPortsFilter.filterForwardedPortsByCounterpartPortNumber(this, PortDirectionType.DIRECT, targetPort)
    if (frontendForwardedPorts.isEmpty()) return false
    val backendForwardedPorts =
      ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(this, PortDirectionType.REVERSED, targetPort)
    if (backendForwardedPorts.isEmpty()) return false

    frontendForwardedPorts.forEach { frontend ->
      backendForwardedPorts.forEach { backend ->
        // if frontend.target equal to backend.target and frontend.counterpart equal to backend.counterpart than cycle
        if (isPortsCauseCyclicForwarding(frontend, backend)) {
          return true
        }
      }
    }
    return false
  }

  /**
   * if directPort.target equal to reversePort.target and directPort.counterpart equal to reversePort.counterpart then cycle
   */
  private fun isPortsCauseCyclicForwarding(directPort: ForwardedPort, reversePort: ForwardedPort): Boolean {
    // Both numbers must agree: a direct port 8080 with counterpart 9090 and a reversed port 8080
    // with counterpart 9090 form a cycle, while a reversed 8080 with counterpart 9091 does not.
    return directPort.targetPortNumber == reversePort.targetPortNumber &&
           directPort.counterpartPortNumber == reversePort.counterpartPortNumber
  }

  /**
   * Unpacks the encrypted string table from its two length-prefixed blocks
   */
  private fun decodeStringTable(): Array<String?> {
    // Each block returns the next free slot, so the second block appends after the first.
    val table = arrayOfNulls<String>(8)
    val count = decodeBlock("", 5, 70, table, 0)
    decodeBlock("", 'C'.code, 58, table, count)
    return table
  }

  /**
   * Walks data as length-prefixed segments: the first segment's length is given as firstLength,
   * and after each segment the next character holds the following segment's length. position
   * starts at -1 so the increment at the top of the loop lands on the first data character and
   * later skips each length character.
   */
  private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    if (data.isEmpty()) return count
    while (true) {
      position++
      val chars = data.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        // Each character is xored with key combined with a mask that cycles through segmentMasks
        // by the character's position within its segment.
        chars[index] = (chars[index].code xor (key xor segmentMasks[index % 7])).toChar()
      }
      // count advances once per segment, and the returned value tells the caller where the next
      // block should start.
      table[count++] = String(chars).intern()
      position += length
      if (position >= data.length) return count
      length = data[position].code
    }
  }

  /**
   * Decrypts and caches the table entry selected by [id] and [seed]
   */
  private fun decryptString(id: Int, key: Int, seed: Int): String {
    // The low 16 bits of id xor seed xor a fixed constant select the slot, so different id and
    // seed pairs can name the same entry.
    val index = (id xor seed xor 0x139b) and 0xffff
    // A cached entry is returned without decrypting again.
    decryptedStrings[index]?.let { return it }
    // A null table entry yields an empty string.
    val chars = encryptedStrings.getOrNull(index)?.toCharArray() ?: return ""
    // The low byte of the first encrypted character picks an offset from keyOffsets, which is
    // subtracted from both starting keys.
    val offset = keyOffsets[chars[0].code and 0xff]
    val mixedKey = key xor seed
    // Even positions start from the low byte of key xor seed and odd positions from the next byte;
    // a negative difference wraps into 0..255, e.g. low byte 10 with offset 20 gives 246.
    var evenKey = (mixedKey and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor evenKey).toChar()
        // The key rotates right by three bits within a byte and is xored with the character just
        // decrypted, so each character depends on the earlier ones of the same parity; e.g. key 1
        // rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
      } else {
        chars[position] = (chars[position].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
      }
    }
    // The result is interned and cached so later calls with the same index return it directly.
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }
}
