// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

class DataKey<T : Any> private constructor(val name: String) {
  override fun toString() = name
  fun `is`(dataId: String?): Boolean = name == dataId
  companion object {
    @JvmStatic fun <T : Any> create(name: String): DataKey<T> = DataKey(name)
  }
}
