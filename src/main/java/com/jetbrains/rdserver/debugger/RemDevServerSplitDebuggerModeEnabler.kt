/*
 * Decides whether the debugger uses split mode: only on a remote development host of an IntelliJ
 * product with the registry flag enabled.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.idea.AppMode
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.intellij.xdebugger.impl.XDebuggerSplitModeEnabler

class RemDevServerSplitDebuggerModeEnabler : XDebuggerSplitModeEnabler {
  override fun useSplitDebuggerMode(): Boolean {
    // The && chain short-circuits, so the registry is queried only after both platform checks
    // pass.
    return AppMode.isRemoteDevHost() && PlatformUtils.isIntelliJ() && Registry.`is`(registryKey)
  }

  companion object {
    private val registryKey = ""
  }
}
