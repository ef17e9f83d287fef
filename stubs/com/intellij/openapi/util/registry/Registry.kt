// Stand-in for the host platform (plain; see README): a settable map of keys, false/empty by default.
package com.intellij.openapi.util.registry

object Registry {
  private val values = java.util.concurrent.ConcurrentHashMap<String, String>()

  @JvmStatic fun `is`(key: String): Boolean = values[key]?.toBoolean() ?: false
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = values[key]?.toBoolean() ?: defaultValue
  @JvmStatic fun intValue(key: String): Int = values[key]?.toIntOrNull() ?: 0
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = values[key]?.toIntOrNull() ?: defaultValue
  @JvmStatic fun stringValue(key: String): String = values[key] ?: ""
  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)

  /** Set by the host, the example or a test. */
  @JvmStatic fun setValue(key: String, value: Any) { values[key] = value.toString() }
  @JvmStatic fun reset(key: String) { values.remove(key) }
}

class RegistryValue(private val key: String) {
  fun asBoolean(): Boolean = Registry.`is`(key)
  fun asInteger(): Int = Registry.intValue(key)
  fun asString(): String = Registry.stringValue(key)
  fun setValue(value: Any) = Registry.setValue(key, value)
}
