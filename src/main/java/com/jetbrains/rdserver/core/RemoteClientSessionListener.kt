package com.jetbrains.rdserver.core

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.Lifetime

/** Learns of a remote client's project session before it is initialized and once it has started; the IDE hands one in. */
interface RemoteClientSessionListener {
  fun beforeProjectSessionInitialized(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl)
  fun projectSessionStarted(lifetime: Lifetime, projectSession: RemoteProjectSessionImpl, solution: Solution)
}
