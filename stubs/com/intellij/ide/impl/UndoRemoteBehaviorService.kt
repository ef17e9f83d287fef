// Stand-in for the host platform (plain; see README).
package com.intellij.ide.impl

/** Switches of the remote undo; off unless the host turns them on. */
object UndoRemoteBehaviorService {
  @Volatile var debugExperimentalFrontendUndo = false
  @Volatile var backendFallbackEnabled = false

  @JvmStatic fun debugExperimentalFrontendUndo(): Boolean = debugExperimentalFrontendUndo
  @JvmStatic fun isBackendFallbackEnabled(): Boolean = backendFallbackEnabled
}
