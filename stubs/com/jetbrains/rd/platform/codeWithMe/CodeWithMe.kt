// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe

/** The platform's messages are not here: a message reads as its key. */
object PlatformSplitBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
