/*
 * Tests acceptWire of CoroutineState, which returns a future verdict for each incoming wire. The
 * state is built on the host project with a printing listener and an optional answer function that
 * stands for the host user's decision. Each call to that function increments asked, which counts
 * how often the user is questioned. The tests cover a wire accepted with no answer needed, one
 * refusal shared by simultaneous wires, a choice among pending wires after a wait, and a fresh
 * negotiation once the chosen wire closes.
 */
package com.jetbrains.rdserver.negotiation

import com.intellij.platform.split.connection.n.WireStatus
import com.intellij.platform.split.connection.n.m
import com.intellij.platform.split.connection.n.x
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.PrintingSessionListener
import com.jetbrains.rdserver.startup.ClientInfo
import com.jetbrains.rdserver.startup.CoroutineState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

class WireNegotiatorTest {
  private val info = ClientInfo("client", "client-host")
  private var asked = 0
  private fun state(answer: ConnectionState?) = Host.project.let {
    // With a null answer, no function is passed at all. Otherwise every call increments asked and
    // returns the fixed ConnectionState.
    CoroutineState(it, PrintingSessionListener, answer?.let { a -> { _: ClientInfo -> asked++; a } })
  }

  @Test
  fun `an accepted wire is accepted without asking when no answer is needed`() {
    assertEquals(x.ACCEPTED, state(null).acceptWire(m("w", true), info).get(5, TimeUnit.SECONDS))
  }

  @Test
  fun `a declining host user declines every wire and is asked once`() {
    val state = state(ConnectionState.USER_DECLINED)
    lateinit var results: List<CompletableFuture<x>>
    // both wires arrive before the user answers (on the EDT)
    SwingUtilities.invokeAndWait { results = listOf(m("a", true), m("b", false)).map { state.acceptWire(it, info) } }
    assertEquals(listOf(x.USER_DECLINED, x.USER_DECLINED), results.map { it.get(5, TimeUnit.SECONDS) })
    // One question answers both wires that were waiting on it.
    assertEquals(1, asked)
  }

  @Test
  fun `with no accepted wire the first pending one is chosen after the wait`() {
    val state = state(ConnectionState.REQUIRES_PASSWORD)
    val start = System.nanoTime()
    val results = listOf(m("a", false), m("b", false)).map { state.acceptWire(it, info) }
    // After the wait, the first wire gets PASSWORD_REQUIRED from the answer and the second is
    // DECLINED.
    assertEquals(listOf(x.PASSWORD_REQUIRED, x.DECLINED), results.map { it.get(10, TimeUnit.SECONDS) })
    // 1_900_000_000 ns is 1.9 s, and the results must not arrive before that, which shows the wait
    // before the choice.
    assert(System.nanoTime() - start >= 1_900_000_000L)
  }

  @Test
  fun `a later wire is declined until the chosen wire ends, then negotiated anew`() {
    val state = state(ConnectionState.ACCEPTED_FOR_ONE)
    val chosen = m("first", true)
    assertEquals(x.ACCEPTED, state.acceptWire(chosen, info).get(5, TimeUnit.SECONDS))
    // While the first wire is in use, another one is declined without asking the user.
    assertEquals(x.DECLINED, state.acceptWire(m("second", true), info).get(5, TimeUnit.SECONDS))
    // Setting Closed on the chosen wire's status lets the next wire be negotiated anew.
    chosen.n()!!.value = WireStatus.Closed
    SwingUtilities.invokeAndWait {} // the negotiator's end is handed on on the EDT
    // A second empty round lets work queued during the first round run too.
    SwingUtilities.invokeAndWait {}
    assertEquals(x.ACCEPTED, state.acceptWire(m("third", true), info).get(5, TimeUnit.SECONDS))
    // The user was asked once for the first wire and once for the third, while the second was
    // declined without a question.
    assertEquals(2, asked)
  }
}
