// Stand-in for the host platform (plain; see README).
package com.intellij.xdebugger.impl

interface XDebuggerSplitModeEnabler {
  fun useSplitDebuggerMode(): Boolean
}
