// Stand-in for the host platform (plain; see README).
package com.intellij.util

/** Its parameter is nullable, as the platform's Java interface leaves it. */
fun interface Function<Param, Result> {
  fun `fun`(param: Param?): Result
}
