/*
 * Startup code invokes this object to suspend until the solution lifecycle's
 * readyForExtsRegistration flag becomes true, and gets back the Boolean it yields.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue

internal class AwaitSolutionReady(private val solution: Solution) {
  suspend operator fun invoke(): Boolean {
    return solution.solutionLifecycle.readyForExtsRegistration.nextTrueValue()
  }
}
