// Stand-in for the host platform (plain; see README).
package com.intellij.ide

/** The platform's messages are not here: a message reads as its key. */
object IdeBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
