// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project

/** A condition a read action waits for; documents are always committed here. */
interface ReadConstraint {
  companion object {
    @JvmStatic fun withDocumentsCommitted(project: Project): ReadConstraint = object : ReadConstraint {}
  }
}
