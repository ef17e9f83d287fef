// Stand-in for the host platform (plain; see README): the connection library's timeouts.
package com.intellij.platform.split.connection.s.D.s

/** [X] gives the current timeouts; [D] is the time to open a session, in milliseconds. */
class Q(private val openMillis: Long) {
  fun D(): Long = openMillis

  companion object {
    /** Set by the host. */
    @Volatile @JvmStatic var current = Q(30_000)
    @JvmStatic fun X(): Q = current
  }
}
