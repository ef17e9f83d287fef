// Stand-in for the host platform (plain; see README).
package com.intellij.codeInsight.hint

/** Hints shown in editors; none are shown here. */
class HintManager {
  fun hideAllHints() {}

  companion object {
    private val instance = HintManager()
    @JvmStatic fun getInstance(): HintManager = instance
  }
}
