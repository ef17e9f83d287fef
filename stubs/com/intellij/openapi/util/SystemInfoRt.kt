// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
  @JvmField val isUnix: Boolean = !isWindows
}
