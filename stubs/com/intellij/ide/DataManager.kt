// Stand-in for the host platform (plain; see README).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import java.awt.Component
import javax.swing.JComponent

/** A component's data: here its own or its ancestors' client properties, keyed by the data key. */
class DataManager {
  fun getDataContext(component: Component?): DataContext = object : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getData(key: DataKey<T>): T? =
      generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? JComponent)?.getClientProperty(key) ?: providers[it]?.invoke(key.name) } as T?
  }

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance(): DataManager = instance
    private val providers = java.util.concurrent.ConcurrentHashMap<Component, (String) -> Any?>()
    @JvmStatic fun registerDataProvider(component: JComponent, provider: (String) -> Any?) { providers[component] = provider }
    @JvmStatic fun removeDataProvider(component: JComponent) { providers.remove(component) }
  }
}
