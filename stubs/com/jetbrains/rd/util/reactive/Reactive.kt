// Replacement of the rd framework (small, working, written from its callers; see README).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = java.util.concurrent.CopyOnWriteArrayList<(T) -> Unit>()
  override fun fire(value: T) = handlers.forEach { it(value) }
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

fun ISignal<Unit>.fire() = fire(Unit)

/** A value with its changes; [advise] replays the current value first. */
interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(value)
  }
}

/** A property that may have no value yet: [advise] replays only a value that was set. */
open class OptProperty<T : Any>() : IProperty<T?> {
  constructor(initial: T) : this() { value = initial }
  override val change = Signal<T?>()
  override var value: T? = null
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }
  val valueOrNull: T? get() = value
  fun hasValue(): Boolean = value != null

  override fun advise(lifetime: Lifetime, handler: (T?) -> Unit) {
    if (!lifetime.isAlive) return
    change.advise(lifetime) { if (it != null) handler(it) }
    value?.let(handler)
  }
}

fun <T> IPropertyView<T?>.valueOrDefault(default: T): T = value ?: default

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> {
  val source = this
  return object : IPropertyView<R> {
    override val value: R get() = transform(source.value)
    override val change: ISource<R> = object : ISource<R> {
      override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.change.advise(lifetime) { handler(transform(it)) }
    }
    override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = source.advise(lifetime) { handler(transform(it)) }
  }
}

/** Gives each value a lifetime that ends when the value changes. */
fun <T> ISource<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
  var current: LifetimeDefinition? = null
  lifetime.onTermination { current?.terminate() }
  advise(lifetime) { value ->
    current?.terminate()
    val nested = lifetime.createNested()
    current = nested
    handler(nested, value)
  }
}

/** Like [view], for non-null values only. */
fun <T : Any> ISource<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { valueLifetime, value -> if (value != null) handler(valueLifetime, value) }

enum class AddRemove { Add, Remove }

interface IViewableList<T> : MutableList<T> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit)
}

open class ViewableList<T> private constructor(private val items: MutableList<T>) : IViewableList<T>, MutableList<T> by items {
  constructor() : this(java.util.concurrent.CopyOnWriteArrayList<T>())
  private val listeners = Signal<Triple<AddRemove, Int, T>>()

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) {
    items.forEachIndexed { index, item -> handler(AddRemove.Add, index, item) }
    listeners.advise(lifetime) { (kind, index, item) -> handler(kind, index, item) }
  }

  override fun add(element: T): Boolean { add(items.size, element); return true }
  override fun add(index: Int, element: T) { items.add(index, element); listeners.fire(Triple(AddRemove.Add, index, element)) }
  override fun removeAt(index: Int): T = items.removeAt(index).also { listeners.fire(Triple(AddRemove.Remove, index, it)) }
  override fun remove(element: T): Boolean {
    val index = items.indexOf(element)
    if (index < 0) return false
    removeAt(index)
    return true
  }
  override fun set(index: Int, element: T): T {
    val old = removeAt(index)
    add(index, element)
    return old
  }
  override fun clear() { while (items.isNotEmpty()) removeAt(items.size - 1) }
}

interface IViewableMap<K : Any, V : Any> : MutableMap<K, V> {
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit)
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

open class ViewableMap<K : Any, V : Any> private constructor(private val map: MutableMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(java.util.concurrent.ConcurrentHashMap<K, V>())
  private val listeners = Signal<Triple<AddRemove, K, V>>()

  override fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    map.forEach { (key, value) -> handler(AddRemove.Add, key, value) }
    listeners.advise(lifetime) { (kind, key, value) -> handler(kind, key, value) }
  }

  /** Each entry gets a lifetime that ends when it is removed or replaced, or when [lifetime] ends. */
  override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entries = HashMap<K, LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, key, value ->
      if (kind == AddRemove.Add) {
        val nested = lifetime.createNested()
        entries[key] = nested
        handler(nested, key, value)
      } else {
        entries.remove(key)?.terminate()
      }
    }
  }

  /**
   * Putting a value equal to the one already held under the key still fires Remove and then Add in
   * this stub, so a view ends that entry's lifetime and opens a new one; rd's ViewableMap fires
   * nothing in that case.
   */
  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old != null) listeners.fire(Triple(AddRemove.Remove, key, old))
    listeners.fire(Triple(AddRemove.Add, key, value))
    return old
  }
  override fun remove(key: K): V? = map.remove(key)?.also { listeners.fire(Triple(AddRemove.Remove, key, it)) }
  override fun putAll(from: Map<out K, V>) = from.forEach { (key, value) -> put(key, value) }
  override fun clear() = map.keys.toList().forEach { remove(it) }
}

/** Where work is queued: the thread it runs on is the scheduler's. */
interface IScheduler {
  fun queue(action: () -> Unit)
  val isActive: Boolean
}
