// Stand-in for the host platform (plain; see README).
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
