// Stand-in for the host platform (plain; see README): a service registry, filled by whoever hosts the plug-in.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolderBase

open class ComponentManager : UserDataHolderBase(), Disposable {
  private val instances = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()
  private val implementations = java.util.concurrent.ConcurrentHashMap<Class<*>, Class<*>>()

  /** Registers a ready instance under [type]. */
  fun <T : Any> registerService(type: Class<T>, instance: T) { instances[type] = instance }

  /** Registers [implementation] under [type]: it is created on first request, given this manager when its constructor takes it. */
  fun registerService(type: Class<*>, implementation: Class<*>) { implementations[type] = implementation }

  /** The types registered with an implementation class. */
  val registeredServiceTypes: Set<Class<*>> get() = implementations.keys

  @Suppress("UNCHECKED_CAST")
  open fun <T : Any> getService(type: Class<T>): T? {
    instances[type]?.let { return it as T }
    val implementation = implementations[type] ?: return null
    synchronized(this) {
      instances[type]?.let { return it as T }
      val constructor = implementation.declaredConstructors.first { c ->
        c.parameterCount == 0 || (c.parameterCount == 1 && c.parameterTypes[0].isInstance(this))
      }
      constructor.isAccessible = true
      val created = if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
      instances[type] = created
      return created as T
    }
  }

  suspend fun <T : Any> getServiceAsync(type: Class<T>): T = getService(type) ?: error("No service ${type.name}")

  fun <T : Any> getServiceIfCreated(type: Class<T>): T? = @Suppress("UNCHECKED_CAST") (instances[type] as T?)

  override fun dispose() {
    instances.values.filterIsInstance<Disposable>().forEach { com.intellij.openapi.util.Disposer.dispose(it) }
  }
}

typealias ComponentManagerEx = ComponentManager

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("No service ${T::class.java.name} in $this")

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)
