// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val isLinux: Boolean = System.getProperty("os.name").startsWith("Linux")
}
