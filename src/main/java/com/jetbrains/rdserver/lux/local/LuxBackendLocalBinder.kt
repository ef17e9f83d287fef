package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import javax.swing.JComponent

/** Takes parts of a painted window over, to show them on the client as models. */
interface LuxBackendLocalBinder {
  enum class AcceptBehavior { DO_NOT_ACCEPT, ACCEPT_SKIP_SUBTREE }

  /** The model the client shows in place of [hostComponent]. */
  class BindingInfo(val model: LxLocalBeControl, val hostComponent: JComponent)

  fun accept(component: JComponent, adapter: LuxComponentAdapter): AcceptBehavior

  /** Binds [component] while [lifetime] lives; null when it can't be bound. */
  fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): BindingInfo?
}
