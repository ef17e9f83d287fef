// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import javax.swing.JComponent

object ConfigurableCardPanel {
  @JvmStatic fun createConfigurableComponent(configurable: Configurable): JComponent? = configurable.createComponent()
}

/** The settings dialog as its configurables see it through the data context. */
abstract class Settings {
  abstract fun find(id: String): Configurable?
  abstract fun select(configurable: Configurable)

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
