// Stand-in for the host platform (plain; see README).
package com.intellij.util

fun interface Processor<T> {
  fun process(t: T): Boolean
}
