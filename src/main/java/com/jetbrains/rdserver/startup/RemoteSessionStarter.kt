/*
 * Starts a remote project session as one ordered sequence traced in a single telemetry span. It
 * runs the session-init coroutine on the EDT as the client, starts per-client protocol message
 * delivery, waits on the EDT for the solution to be ready, preloads project services, and finally
 * notifies the listener on the EDT. runRemoteSessionStarter supplies the coroutine scope. Span and
 * event names come from StartupStrings, which fills a slot table from length-prefixed masked text
 * and decodes entries lazily with a seed-driven XOR stream.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import com.jetbrains.rdserver.protocol.PerClientProtocolExtListenerManager

import io.opentelemetry.api.trace.StatusCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val STRING_KEY = 51295709251758L

/**
 * Starting a remote session involves multiple steps.
 * This helper class represents a complete set of work to be done.
 */
private class RemoteSessionStarter(
  private val appSession: RemoteAppSessionImpl,
  private val listenerManager: PerClientProtocolExtListenerManager,
  private val projectSession: RemoteProjectSessionImpl,
  private val solution: Solution,
  private val listener: RemoteClientSessionListener,
  private val lifetimeDefinition: LifetimeDefinition
) {

  /**
   * scope is handed only to preloadServices; since runRemoteSessionStarter passes its
   * coroutineScope, anything launched there must finish before that function returns.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(StartupStrings.decode(-914835000, -914819661, STRING_KEY.toInt()))
      .startSpan()
    try {
      // use closes the Scope from makeCurrent on exit, restoring the previous current span; the
      // span itself is ended in finally.
      span.makeCurrent().use {
        // ModalityState.any() lets this EDT work run even while a modal dialog is open, and the
        // client id element runs it on behalf of this session's client.
        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          ProjectSessionInitCoroutine(listener, lifetimeDefinition, projectSession)(this)
        }
        span.addEvent(StartupStrings.decode(-914834996, 914825529, STRING_KEY.toInt()))

        // Delivery starts only after init has finished and before waiting for the solution.
        listenerManager.startDeliveringMessages(projectSession, solution)

        // Unlike the other two EDT steps, this one does not carry the client id.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
          AwaitSolutionReady(solution)()
        }

        span.addEvent(StartupStrings.decode(-914834994, 914818210, STRING_KEY.toInt()))

        // Preloading sits after the solution is ready and before the listener hears of the start.
        projectSession.preloadServices(scope)

        withContext(Dispatchers.EDT + appSession.clientId.asContextElement() + ModalityState.any().asContextElement()) {
          startRemoteSession(listener, lifetimeDefinition, projectSession, solution)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without setting ERROR, so a cancelled start is not recorded as a
      // failed span.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }
}

/**
 * Holds the encoded string table and decodes its entries on first use.
 */
private object StartupStrings {
  /**
   * Applied by unpack cyclically by character index within a segment, period 7.
   */
  private val MASKS = intArrayOf(77, 118, 97, 96, 90, 92, 87)

  /**
   * A 256-entry table indexed by the low byte of an entry's first character; the value is
   * subtracted from both starting XOR keys in decode.
   */
  private val SUBSTITUTION = intArrayOf(
    198, 165, 26, 32, 207, 83, 230, 33, 216, 236, 66, 234, 77, 167, 63, 105,
    221, 73, 185, 46, 125, 74, 38, 85, 49, 139, 231, 96, 45, 119, 11, 128,
    112, 64, 206, 86, 174, 118, 115, 67, 214, 55, 244, 233, 76, 143, 99, 156,
    191, 151, 92, 29, 220, 142, 197, 250, 94, 57, 172, 130, 200, 166, 177, 52,
    43, 106, 25, 81, 122, 80, 79, 14, 253, 72, 202, 161, 218, 227, 245, 10,
    91, 238, 75, 113, 16, 17, 70, 123, 121, 124, 95, 47, 137, 3, 155, 169,
    6, 68, 5, 116, 59, 20, 97, 210, 65, 184, 98, 71, 219, 153, 44, 110,
    248, 41, 129, 7, 12, 178, 131, 149, 133, 187, 104, 28, 159, 93, 225, 240,
    228, 27, 140, 4, 19, 31, 212, 211, 170, 89, 40, 78, 182, 114, 168, 2,
    246, 147, 239, 51, 117, 201, 152, 134, 205, 242, 190, 37, 42, 107, 39, 69,
    203, 135, 58, 100, 8, 138, 136, 255, 82, 209, 204, 232, 196, 251, 50, 164,
    87, 15, 222, 34, 189, 223, 144, 148, 154, 62, 249, 108, 217, 179, 241, 145,
    213, 229, 192, 180, 90, 171, 173, 183, 88, 120, 186, 175, 18, 23, 199, 215,
    252, 254, 36, 150, 226, 195, 157, 126, 160, 158, 163, 237, 194, 162, 24, 60,
    101, 0, 30, 176, 141, 127, 111, 188, 13, 54, 103, 224, 35, 132, 243, 109,
    56, 235, 48, 61, 22, 53, 84, 208, 21, 146, 1, 9, 193, 102, 247, 181
  )

  /**
   * Filled in order by unpack; decoded caches per-slot results of decode.
   */
  private val encoded = arrayOfNulls<String>(8)
  private val decoded = arrayOfNulls<String>(8)

  init {
    val count = unpack("", 31, 29, 0)
    unpack("", 37, 100, count)
  }

  /**
   * Splits [packed] into length-prefixed segments (the first length is given) and unmasks each one.
   */
  private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
    // Empty input adds nothing and hands start back unchanged.
    if (packed.isEmpty()) return start
    var count = start
    // Starts at -1 so the increment at the loop top lands on 0; later it steps over each length
    // character.
    var pos = -1
    var length = firstLength
    while (true) {
      pos++
      val chars = packed.substring(pos, pos + length).toCharArray()
      for (j in chars.indices) {
        chars[j] = (chars[j].code xor (key xor MASKS[j % 7])).toChar()
      }
      encoded[count++] = String(chars).intern()
      pos += length
      if (pos >= packed.length) {
        return count
      }
      length = packed[pos].code
    }
  }

  fun decode(id: Int, seed: Int, key: Int): String {
    // Only the low 16 bits are kept; getOrNull also yields null for slots past the array, and both
    // cases return "".
    val slot = (id xor key xor 0xfffff166.toInt()) and 0xffff
    if (encoded.getOrNull(slot) == null) return ""
    if (decoded[slot] == null) {
      val chars = encoded[slot]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // Example: low byte 10 and shift 30 give -20, wrapped to 236, keeping each key within
      // 0..255.
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor even).toChar()
          // Rotates the 8-bit key right by 3, then mixes in the just-decoded character, so each
          // character depends on earlier ones of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Cached per slot regardless of seed, so later calls for this slot return this result even
      // with a different seed.
      decoded[slot] = String(chars).intern()
    }
    return decoded[slot]!!
  }
}

/** The last step: the listener learns that the project session has started. */
private fun startRemoteSession(listener: RemoteClientSessionListener, lifetime: LifetimeDefinition, projectSession: RemoteProjectSessionImpl, solution: Solution) =
  listener.projectSessionStarted(lifetime, projectSession, solution)

/** Runs the steps that start [projectSession]'s remote session. */
internal suspend fun runRemoteSessionStarter(
  appSession: RemoteAppSessionImpl,
  listenerManager: PerClientProtocolExtListenerManager,
  projectSession: RemoteProjectSessionImpl,
  solution: Solution,
  listener: RemoteClientSessionListener,
  lifetimeDefinition: LifetimeDefinition,
) = kotlinx.coroutines.coroutineScope {
  // coroutineScope suspends until the starter and any children launched in this scope complete.
  RemoteSessionStarter(appSession, listenerManager, projectSession, solution, listener, lifetimeDefinition)(this)
}
