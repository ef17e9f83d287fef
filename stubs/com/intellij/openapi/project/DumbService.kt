// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.project

/** Whether the project's indexes are being built ("dumb mode"), set by the host. */
class DumbService(val project: Project) {
  @Volatile var isDumb: Boolean = false

  fun isUsableInCurrentContext(o: Any?): Boolean = !isDumb

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = synchronized(project) {
      project.getService(DumbService::class.java)
        ?: DumbService(project).also { project.registerService(DumbService::class.java, it) }
    }
  }
}
