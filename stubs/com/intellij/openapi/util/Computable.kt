// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}
