// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project(val name: String, val basePath: String? = null) : ComponentManager() {
  @Volatile var isDisposed: Boolean = false
    private set
  /**
   * Here a project counts as open whenever it is not disposed; the platform's project is not open
   * until it has finished opening.
   */
  val isOpen: Boolean get() = !isDisposed
  val locationHash: String get() = name + Integer.toHexString((basePath ?: name).hashCode())

  override fun dispose() {
    isDisposed = true
    super.dispose()
  }

  override fun toString() = "Project($name)"
}
