// Stand-in for the host platform (plain; see README).
package com.intellij.ide.ui

import com.intellij.openapi.project.Project
import javax.swing.JPanel

/** Holds components shown on a client so that they count as showing on the host; one per project. */
class ShowingContainer private constructor() : JPanel() {
  companion object {
    private val noProject = Any()
    private val instances = java.util.WeakHashMap<Any, ShowingContainer>()
    @JvmStatic fun getInstance(project: Project?): ShowingContainer =
      synchronized(instances) { instances.getOrPut(project ?: noProject) { ShowingContainer() } }
  }
}
