// Stand-in for the host platform (plain; see README).
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Calls whose targets the code hides: the stand-in resolves none of them, it refuses. */
object HiddenCalls {
  @JvmStatic fun resolveMethod(key: Long, seed: Long): Method = throw UnsupportedOperationException("hidden call $key is not resolved")
  @JvmStatic fun packArgs(vararg args: Any?): Array<out Any?> = args
}
