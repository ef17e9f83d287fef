// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.application

/** The IDE's folders; whoever hosts the plug-in sets them. */
object PathManager {
  @JvmStatic var logDirectory: String = System.getProperty("java.io.tmpdir") + "/rdserver/log"
  @JvmStatic var systemDirectory: String = System.getProperty("java.io.tmpdir") + "/rdserver/system"
  @JvmStatic fun getLogPath(): String = logDirectory
  @JvmStatic fun getSystemPath(): String = systemDirectory
}
