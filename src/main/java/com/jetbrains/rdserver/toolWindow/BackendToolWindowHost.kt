package com.jetbrains.rdserver.toolWindow

/** The tool window's switches between its normal path and the other one: the normal path runs. */
internal object BackendToolWindowHost {
  fun shouldSkip(): Boolean = false
  fun shouldProceed(): Boolean = true
}
