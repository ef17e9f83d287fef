// Stand-in for the host platform (plain; see README): the connection library's wires, under its one-letter names.
package com.intellij.platform.split.connection.n

import com.jetbrains.rd.util.reactive.Property

/** A wire's status: [z.B] while it opens, [Q.B] while it is alive, [Closed] once it has ended. */
sealed class WireStatus(private val label: String) {
  override fun toString() = label
  object Closed : WireStatus("closed")
}

class z private constructor() : WireStatus("opening") { companion object { @JvmField val B = z() } }

class Q private constructor() : WireStatus("alive") { companion object { @JvmField val B = Q() } }

/** A wire's status source; [n] tells whether the client was accepted on the wire. */
class WireState(accepted: Boolean) : Property<WireStatus>(z.B) {
  private val acceptance = Acceptance(accepted)
  fun n(): Acceptance = acceptance
}

class Acceptance(private val accepted: Boolean) {
  fun D(): Boolean = accepted
}

/** One wire of a connecting client. */
class m(private val name: String, accepted: Boolean) {
  private val state = WireState(accepted)
  fun n(): WireState? = state
  override fun toString() = name
}

/** What a client is told about one of its wires. */
enum class x { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }
