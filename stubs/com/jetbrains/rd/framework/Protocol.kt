// Replacement of the rd framework (small, working, written from its callers; see README).
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IScheduler

/** Something models hang on: each model type is created once per owner, on first use. */
open class RdExtBase {
  private val extensions = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T = extensions.computeIfAbsent(type) { create() } as T
}

/** A client's protocol. No wire: the client's side of each model is driven in the same process. */
open class Protocol(val name: String, val scheduler: IScheduler? = null) : RdExtBase() {
  override fun toString() = "Protocol($name)"
}
