package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientAppSession

object BackendDebuggerHost {
  /** Whether the client's debugger is drawn by Lux: a remote client's is, unless the split debugger serves it. */
  fun useLuxDebugger(appSession: ClientAppSession): Boolean =
    appSession.isRemote && !RemDevServerSplitDebuggerModeEnabler().useSplitDebuggerMode()
}
