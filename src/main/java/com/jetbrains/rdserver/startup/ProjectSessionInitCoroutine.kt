/*
 * Packages one listener callback as a suspend function of a CoroutineScope so a coroutine launcher
 * can run it, passing the stored lifetime and project session.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.CoroutineScope

// Coroutine body that notifies a listener before a project session is initialized.
internal class ProjectSessionInitCoroutine(
    private val listener: RemoteClientSessionListener,
    private val lifetime: LifetimeDefinition,
    private val projectSession: RemoteProjectSessionImpl,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the callback runs in the invoking coroutine's context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        listener.beforeProjectSessionInitialized(lifetime, projectSession)
    }
}
