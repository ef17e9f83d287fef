package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConfigurableGroupInfo
import com.jetbrains.codeWithMe.model.ConfigurableInfo

/** The configurables the host registered (the project's too when there is one), created once, by id. */
class BackendConfigurablesStorage(project: Project?) {
  private val eps = Configurable.APPLICATION_CONFIGURABLE.extensionList +
                    if (project != null) Configurable.PROJECT_CONFIGURABLE.extensionList else emptyList()

  val configurables: Map<String, Configurable> = eps.associate { it.id to it.create(project) }

  val configurablesInfos: List<ConfigurableInfo> = eps.map { ConfigurableInfo(it.id, it.displayName, it.parentId) }

  /** Each top-level configurable with the ids of those under it. */
  val groupInfos: List<ConfigurableGroupInfo> = eps.filter { it.parentId == null }.map { root ->
    ConfigurableGroupInfo(root.id, root.displayName, eps.filter { it.parentId == root.id }.map { it.id })
  }

  fun getConfigurable(id: String): Configurable? = configurables[id]
}
