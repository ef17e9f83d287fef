// Stand-in for the host platform (plain; see README).
package com.intellij.ide

import java.awt.AWTEvent
import java.awt.Component

/** Dispatches an event to the component it names. */
class IdeEventQueue {
  fun dispatchEvent(event: AWTEvent) = (event.source as Component).dispatchEvent(event)

  companion object {
    private val instance = IdeEventQueue()
    @JvmStatic fun getInstance(): IdeEventQueue = instance
  }
}
