// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

/** A key the agent holds: its public key blob in the SSH wire format and its comment. */
class SshAgentIdentity(val publicKey: ByteArray, val comment: ByteArray) {
  operator fun component1() = publicKey
  operator fun component2() = comment
}
