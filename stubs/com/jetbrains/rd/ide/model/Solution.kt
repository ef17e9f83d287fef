// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdExtBase
import com.jetbrains.rd.util.reactive.Property

/** A project's model on the protocol. */
class Solution : RdExtBase() {
  val solutionLifecycle = SolutionLifecycle()
}

class SolutionLifecycle {
  val readyForExtsRegistration = Property(false)
}
