// Stand-in for the host platform (plain; see README): a tree of disposables, children disposed first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = java.util.IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }
  @JvmStatic fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    val parentGone = synchronized(this) {
      if (parent in disposed) true else { children.getOrPut(parent) { mutableListOf() }.add(child); false }
    }
    // Registering under an already disposed parent disposes the child at once here, where the
    // platform's Disposer throws instead.
    if (parentGone) dispose(child)
  }

  @JvmStatic fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
