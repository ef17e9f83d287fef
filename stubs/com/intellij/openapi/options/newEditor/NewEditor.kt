// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.options.newEditor

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object SettingsTreeView {
  /** The project a configurable belongs to; here the one given. */
  @JvmStatic fun prepareProject(project: Project?, configurable: Configurable): Project? = project
}
