// Stand-in for the host platform (plain; see README).
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
