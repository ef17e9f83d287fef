// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util

/** The outcome of an asynchronous request; [DONE] is one that is already done. */
class ActionCallback private constructor() {
  companion object {
    @JvmField val DONE = ActionCallback()
  }
}
