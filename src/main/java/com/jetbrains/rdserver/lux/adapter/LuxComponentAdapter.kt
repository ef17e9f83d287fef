package com.jetbrains.rdserver.lux.adapter

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder
import java.awt.Window
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/** A window painted for a remote client ([session]); parts that binders take over go to it as models. */
class LuxComponentAdapter(val window: Window, val session: ClientAppSession?, parentDisposable: Disposable) {
  val disposable: Disposable = Disposer.newDisposable().also { Disposer.register(parentDisposable, it) }
  private val drawOperations = AtomicInteger()
  @Volatile private var bound = false

  fun isBound(): Boolean = bound

  fun drawOperationsCollected(): Int = drawOperations.get()

  fun flush() { drawOperations.set(0) }

  /** Offers each component of the window, top down, to [binders]; an accepted one is bound with its subtree. */
  fun bind(lifetime: Lifetime, binders: List<LuxBackendLocalBinder>): List<LuxBackendLocalBinder.BindingInfo> {
    val bindings = ArrayList<LuxBackendLocalBinder.BindingInfo>()
    fun visit(component: JComponent) {
      val binder = binders.firstOrNull { it.accept(component, this) != LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT }
      if (binder == null) component.components.filterIsInstance<JComponent>().forEach(::visit)
      else binder.bind(lifetime, component, this)?.let(bindings::add)
    }
    (window as? javax.swing.RootPaneContainer)?.contentPane?.let { it as? JComponent }?.let(::visit)
    bound = true
    lifetime.onTermination { bound = false }
    return bindings
  }
}
