// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  val isModified: Boolean
  @Throws(ConfigurationException::class) fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  val displayName: String

  /** A configurable with a component above its content. */
  interface TopComponentProvider {
    fun getCenterComponent(controller: TopComponentController): JComponent
  }

  interface TopComponentController {
    fun showProgress(start: Boolean)
  }

  companion object {
    @JvmField val APPLICATION_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.applicationConfigurable")
    @JvmField val PROJECT_CONFIGURABLE = ExtensionPointName<ConfigurableEP>("com.intellij.projectConfigurable")
  }
}

/** A configurable as the host registers it; [create] gets the project for project configurables. */
class ConfigurableEP(val id: String, val displayName: String, val parentId: String? = null, val create: (Project?) -> Configurable)

class ConfigurationException(message: String, val title: String = "") : Exception(message) {
  val messageHtml: HtmlChunk get() = HtmlChunk.text(message.orEmpty())
}
