// Stand-in for the host platform (plain; see README).
package com.intellij.idea

object AppMode {
  /** The plug-in runs in a remote-development host; whoever hosts it may say otherwise. */
  @JvmStatic var remoteDevHost: Boolean = true
  @JvmStatic fun isRemoteDevHost(): Boolean = remoteDevHost
}
