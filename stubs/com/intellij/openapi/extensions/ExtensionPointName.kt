// Stand-in for the host platform (plain; see README): extension points with the extensions the host registers.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
  private val extensions = java.util.concurrent.CopyOnWriteArrayList<T>()

  val extensionList: List<T> get() = extensions.toList()
  fun getExtensions(area: Any? = null): List<T> = extensionList
  fun hasAnyExtensions(): Boolean = extensions.isNotEmpty()
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? = extensionList.firstNotNullOfOrNull { runCatching { processor(it) }.getOrNull() }
  fun forEachExtensionSafe(action: (T) -> Unit) = extensionList.forEach { runCatching { action(it) } }

  /** The host registers an extension. */
  fun registerExtension(extension: T) { extensions.add(extension) }
  fun unregisterExtension(extension: T) { extensions.remove(extension) }

  companion object {
    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
