package com.jetbrains.rdserver.startup

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

// Coroutine body that starts a connection session bound to the given lifetime.
internal class StartSessionCoroutine(
    private val connector: com.intellij.platform.split.connection.n.n.D.Y,
    private val lifetime: LifetimeDefinition,
) : suspend (CoroutineScope) -> com.intellij.platform.split.connection.n.n.D.j {
    override suspend fun invoke(scope: CoroutineScope): com.intellij.platform.split.connection.n.n.D.j {
        return connector.n(lifetime)
    }
}
