// Stand-in for the host platform (plain; see README): the scheduler that runs protocol work on the EDT.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import javax.swing.SwingUtilities

object EdtScheduler : IScheduler {
  override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)
  override val isActive: Boolean get() = SwingUtilities.isEventDispatchThread()
}
