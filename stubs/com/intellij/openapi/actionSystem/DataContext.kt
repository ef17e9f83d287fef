// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

interface DataContext {
  fun <T : Any> getData(key: DataKey<T>): T?
}
