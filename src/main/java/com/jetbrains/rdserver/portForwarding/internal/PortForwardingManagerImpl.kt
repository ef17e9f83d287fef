/*
 * Keeps a reactive list of forwarded ports, gated by a mutable on/off property that starts off,
 * and lets subclasses add direct or reverse ports and callers query or remove them. Both add paths
 * check the enabled flag, build a port, and run the validator against a snapshot of the list
 * before adding. The reverse path also asks the controller session's client to confirm over the
 * protocol model, suspending until it answers. Removal marks the port invalid before taking it out
 * of the list. Log and error text comes from a companion-object decoder that builds and caches
 * strings on first use.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortAlreadyForwardedException
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortDirectionType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isGlobalForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

/**
 * Subclasses provide the lifetime handling from LifetimedService and call the protected create
 * methods, and this class owns the only mutable port list.
 */
abstract class PortForwardingManagerImpl() : LifetimedService(), PortForwardingManager {

  /**
   * Starts as false, so every create call fails until something sets this property to true.
   */
  private val portForwardingEnabled = Property(false)

  /**
   * Returns the property itself rather than its value, so a holder can both observe and change the
   * enabled state.
   */
  fun getPortForwardingEnabled(): Property<Boolean> = portForwardingEnabled

  /**
   * Any add or remove here is seen by subscribers of the forwardedPorts view, because that view is
   * this same object.
   */
  private val mutableForwardedPortsList = ViewableList<ForwardedPortImpl>()

  /**
   * Read-only typing of the same list, so code outside can subscribe but is not handed the add and
   * remove API through this type.
   */
  internal val forwardedPorts: IViewableList<ForwardedPortImpl> get() = mutableForwardedPortsList

  /**
   * Creates a new [ForwardedPort] for a specified [portNumber] with the associated [labels] and [configuration].
   */
  @Deprecated(message = "Please use tryCreatePort() method instead.")
  protected fun createPort(
    portNumber: Int,
    labels: Set<String>,
    configuration: PortConfiguration,
    presentation: PortPresentation
  ): ForwardedPort {
    // Turns the result into the older contract: success returns the port, and an error result is
    // thrown instead of returned.
    return when (val result = createDirectPort(portNumber, configuration, presentation, labels)) {
      is PortForwardingResult.Success -> result.port
      is PortForwardingResult.Error -> when (result) {
        is PortForwardingResult.PortAlreadyForwarded -> {
          // Reversed per-client ports clash with frontend-side ports and every other kind clashes
          // with backend-side ports, so the search for the existing port uses the matching side.
          val conflictingPorts = if (configuration.isPerClientReversedForwardedPort()) {
            ForwardedPortsFilter.filterFrontendForwardedPorts(forwardedPorts, portNumber)
          } else {
            ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
          }
          // single() throws on its own if zero or more than one port matches, so this exception is
          // raised only when exactly one clash is found.
          throw PortAlreadyForwardedException(message = result.message, port = conflictingPorts.single())
        }
        else -> error(result.message)
      }
    }
  }

  /**
   * Synchronous add path: it needs no confirmation, so the check and the insertion happen with no
   * suspension between them.
   */
  protected fun createDirectPort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    // Throws when called off the EDT, which keeps every change to the list on one thread.
    ThreadingAssertions.assertEventDispatchThread()

    // A disabled manager throws IllegalArgumentException here instead of returning an error
    // result.
    assertPortForwardingEnabled()

    // The port is only built at this point, and nothing is added unless the validator returns
    // null.
    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)

    // Validate new port against an existing collection
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let { return it }

    // getMoniker runs while this message is built, so a configuration that is neither UrlExposure
    // nor TcpForwarding throws here, after validation and before the port is added.
    logger.info(decodeString(-1829670376, -1829693231, 62807772038406L.toInt()) + portNumber +
                decodeString(-1829670377, -1829676570, 62807772038406L.toInt()) + port.configuration::class.java.simpleName +
                decodeString(-1829670378, 1829669765, 62807772038406L.toInt()) + getMoniker(
      configuration
    ) + decodeString(-1829670379, -1829676276, 62807772038406L.toInt()) + labels)

    // Adding fires the list's change event to all subscribers.
    mutableForwardedPortsList.add(port)
    logger.info(decodeString(-1829670380, 1829687866, 62807772038406L.toInt()) + portNumber)

    return PortForwardingResult.Success(port)
  }

  /**
   * Reverse add path: it suspends to get the client's consent, so the result can also be
   * DeclinedByUsers.
   */
  protected suspend fun createReversePort(
    portNumber: Int,
    configuration: PortConfiguration,
    presentation: PortPresentation,
    labels: Set<String> = emptySet()
  ): PortForwardingResult {
    ThreadingAssertions.assertEventDispatchThread()

    assertPortForwardingEnabled()

    val port = ForwardedPortImpl.create(portNumber, labels, configuration, presentation)

    // Validate new port against an existing collection
    ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let { return it }

    // Suspends until the controller session's client replies, and throws if no controller session
    // exists.
    val isConfirmed = isForwardingConfirmed(portNumber)

    if (isConfirmed) {
      // The list may have changed while this call was suspended, so the port is checked again
      // before it is added; a clash that appeared meanwhile returns that error instead.
      ForwardedPortValidator.validatePort(forwardedPorts.toList(), port)?.let { return it }
      mutableForwardedPortsList.add(port)
    } else {
      // A declined request returns without touching the list and without logging success.
      return PortForwardingResult.DeclinedByUsers(portNumber)
    }
    logger.info(decodeString(1414660383, -1414676218, 9338673591819L.toInt()) + portNumber)

    return PortForwardingResult.Success(port)
  }

  override fun isPortForwardingEnabled(): Boolean = portForwardingEnabled.value

  @RequiresEdt
  override fun removePort(port: ForwardedPort): Boolean {
    // Logs every removal attempt, including ones for ports that are not in the list.
    logger.info(decodeString(-2128224816, -2128224905, 27103410367192L.toInt()) + port.targetPortNumber)

    // The cast works only because every element of the list is a ForwardedPortImpl, and it is
    // reached only after the contains check.
    if (forwardedPorts.contains(port)) {
      (port as ForwardedPortImpl).isValid = false
      // Marking the port invalid first means a list subscriber that reads the port during the
      // remove event already sees it as invalid.
      return mutableForwardedPortsList.remove(port)
    }
    // The check skips building the debug message when debug logging is off.
    if (logger.isDebugEnabled) {
      logger.debug(decodeString(-2128224813, 2128234133, 27103410367192L.toInt()) + port.targetPortNumber +
                   decodeString(-2128224814, 2128221486, 27103410367192L.toInt()), null)
    }
    // An unknown port, or one already removed, returns false and the list is left as it is.
    return false
  }

  @RequiresEdt
  override fun getPorts(label: String): List<ForwardedPort> =
    forwardedPorts.filterTo(arrayListOf()) { it.labels.contains(label) }

  @RequiresEdt
  override fun getPorts(): List<ForwardedPort> = forwardedPorts.toList()

  @RequiresEdt
  @Deprecated(message = "Please use getPorts() method instead or consider using methods from one of the dedicated interfaces: [GlobalPortForwardingManager] or [PerClientPortForwardingManager].")
  override fun getPorts(hostPortNumber: Int): List<ForwardedPort> = ForwardedPortsFilter.filterForwardedPortsByTargetPortNumber(forwardedPorts, PortDirectionType.DIRECT, hostPortNumber)

  private fun assertPortForwardingEnabled() {
    // require throws IllegalArgumentException, unlike check, which throws IllegalStateException.
    require(isPortForwardingEnabled()) { decodeString(1710490115, 1710506384, 51141886113039L.toInt()) }
  }

  /**
   * Gives a short label for log lines: the exposed URL for URL exposure, the forwarding type for
   * TCP forwarding, and an exception for any other configuration.
   */
  private fun getMoniker(configuration: PortConfiguration): String {
    return if (configuration is PortConfiguration.UrlExposure) {
      configuration.exposedUrl
    } else if (configuration is PortConfiguration.TcpForwarding) {
      configuration.type.toString()
    } else error(decodeString(806880254, -806911507, 137637328876785L.toInt()) + configuration::class.java)
  }

  private fun checkPort(port: ForwardedPort, isPerClient: Boolean) {
    check(port.targetPortNumber in PortForwardingConfiguration.validPortsRange) {
      decodeString(-1795422269, -1795402068, 12505149370573L.toInt()) + port.targetPortNumber +
      decodeString(-1795422260, 1795400699, 12505149370573L.toInt())
    }
    val configuration = port.configuration
    if (configuration.isGlobalForwardedPort() && !isPerClient) {
      assertPortNotForwarded(port.targetPortNumber)
    } else if (configuration is PerClientTcpForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(configuration.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    } else if (configuration is PerClientTcpReversedForwardingConfigurationImpl && isPerClient) {
      assertPortNumber(configuration.attributes.preferredPortNumber)
      assertPortNotForwarded(port.targetPortNumber)
    } else if (!configuration.isExposedPort()) {
      error(decodeString(-1795422259, 1795409820, 12505149370573L.toInt()) + configuration.javaClass.name)
    }
  }

  private fun assertPortNumber(portNumber: Int) {
    check(portNumber in PortForwardingConfiguration.validPortsRange) { decodeString(-27371430, 27370039, 137383091515225L.toInt()) + portNumber }
  }

  private fun assertPortNumberInRange(portNumber: Int) {
    check(portNumber in PortForwardingConfiguration.validPortsRange) {
      decodeString(-831806586, 831790550, 120447231054980L.toInt()) + PortForwardingConfiguration.validPortsRange +
      decodeString(-831806591, -831783314, 120447231054980L.toInt()) + portNumber
    }
  }

  private fun assertPortNotForwarded(portNumber: Int) {
    val ports = ForwardedPortsFilter.filterBackendForwardedPorts(forwardedPorts, portNumber)
    if (ports.isNotEmpty()) {
      throw PortAlreadyForwardedException(decodeString(-1799854918, -1799853462, 50842022974398L.toInt()) + portNumber +
                                          decodeString(-1799854919, -1799855521, 50842022974398L.toInt()), ports.first())
    }
  }

  private suspend fun isForwardingConfirmed(portNumber: Int): Boolean {
    val ongoingSession = getControllerSessionOrNull(application) ?: error(decodeString(9546383, 9537099, 31834307157385L.toInt()) + portNumber)
    val isConfirmed = ongoingSession.protocol.portForwardingModel.askReverseForwardingConfirmation.startSuspending(portNumber)
    logger.info(decodeString(9546416, -9537372, 31834307157385L.toInt()) + portNumber +
                decodeString(9546417, -9547155, 31834307157385L.toInt()) + isConfirmed)
    return isConfirmed
  }

  companion object {
    // Masks applied by position while splitting the encoded string table
    private val CHUNK_MASKS = intArrayOf(87, 13, 3, 60, 13, 49, 15)

    // Offsets selected by the first character of an encoded string
    private val KEY_OFFSETS = intArrayOf(
      17, 6, 243, 79, 124, 209, 61, 189, 156, 217,
      2, 133, 83, 196, 204, 0, 9, 241, 50, 103,
      176, 169, 40, 127, 101, 98, 110, 54, 184, 63,
      62, 33, 105, 202, 71, 21, 58, 107, 235, 128,
      181, 173, 180, 36, 1, 38, 113, 231, 164, 178,
      211, 245, 5, 15, 72, 198, 109, 221, 205, 114,
      41, 97, 213, 183, 151, 197, 100, 130, 22, 66,
      141, 23, 179, 248, 150, 20, 194, 34, 154, 19,
      195, 215, 208, 192, 207, 193, 104, 224, 85, 118,
      187, 44, 246, 238, 177, 166, 3, 168, 225, 185,
      126, 148, 140, 252, 203, 42, 135, 229, 230, 94,
      82, 171, 115, 199, 87, 90, 46, 122, 161, 137,
      48, 99, 244, 92, 136, 147, 182, 12, 145, 212,
      240, 60, 255, 30, 160, 237, 123, 89, 201, 16,
      175, 121, 93, 172, 155, 186, 223, 77, 108, 131,
      232, 144, 214, 13, 65, 43, 27, 88, 190, 188,
      228, 7, 152, 69, 251, 64, 242, 28, 57, 116,
      31, 120, 112, 134, 106, 111, 174, 191, 76, 167,
      59, 18, 125, 52, 51, 56, 45, 249, 14, 73,
      200, 75, 250, 233, 29, 143, 55, 117, 247, 159,
      37, 119, 96, 47, 165, 222, 227, 218, 70, 158,
      81, 32, 219, 78, 220, 67, 170, 8, 74, 53,
      149, 25, 162, 146, 157, 139, 26, 206, 138, 80,
      86, 153, 11, 129, 234, 163, 39, 95, 226, 236,
      4, 10, 216, 253, 254, 210, 102, 24, 132, 35,
      142, 68, 49, 84, 239, 91
    )

    /**
     * Holds the encoded strings built by init and indexed by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache with the same size as the encoded table, where a null entry means that slot has not
     * been decoded yet.
     */
    private val decodedStrings: Array<String?>

    init {
      // Splits the encoded data into length-prefixed chunks, one per string
      val strings = arrayOfNulls<String>(36)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Length of the first chunk in the first part; each later chunk's length is read from the
      // character just before it.
      var chunkLength = 6
      var mask = 62
      // Starts at -1 because the increment at the top of the loop also steps over each length
      // character.
      var position = -1
      var lastPart = false
      while (true) {
        if (dataLength == 0) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the part's mask combined with CHUNK_MASKS picked by
          // position, wrapping every 7 characters.
          chars[index] = (chars[index].code xor (mask xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          // The character right after a chunk holds the next chunk's length as its code, and the
          // continue leads to the increment that skips past it.
          chunkLength = data[position].code
          continue
        }
        // Ends after the second part is done, so the table is built from at most two parts.
        if (lastPart) break
        // The second part of the table uses its own data and mask
        data = ""
        dataLength = data.length
        chunkLength = 47
        position = -1
        mask = 8
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(36)
    }

    private val logger = Logger.getInstance(PortForwardingManagerImpl::class.java)

    // Decodes and caches the string stored in the slot chosen by the arguments
    private fun decodeString(selector: Int, keyPart: Int, seed: Int): String {
      // The selector and seed fold into one table index with the lower 16 bits kept.
      val slot = (selector xor seed xor 0x7719) and 0xffff
      if (decodedStrings[slot] == null) {
        // A slot past the end of the table or still null gives an empty string, and that result is
        // not cached.
        val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The table has 256 entries and the index is masked to 8 bits, so any first character
        // picks an entry without going out of range.
        val offset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixedKey = keyPart xor seed
        // The low byte and second byte of the mixed key start two running keys, and each has the
        // offset subtracted with wraparound, so a byte of 10 with an offset of 20 gives 246.
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and XORs in the character just decoded, so each key
            // depends on the text decoded before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
          } else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot skip decoding and return the same
        // instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
