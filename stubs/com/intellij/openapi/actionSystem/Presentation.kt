// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase

class Presentation(var text: String? = null) {
  var description: String? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  private val clientProperties = UserDataHolderBase()

  fun <T> getClientProperty(key: Key<T>): T? = clientProperties.getUserData(key)
  fun <T> putClientProperty(key: Key<T>, value: T?) = clientProperties.putUserData(key, value)

  /**
   * The copy does not get client properties here, unlike the platform's clone.
   */
  fun clone() = Presentation(text).also { it.description = description; it.isEnabled = isEnabled; it.isVisible = isVisible }
}
