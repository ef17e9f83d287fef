package com.jetbrains.rdserver.startup

import kotlinx.coroutines.CoroutineScope

// Coroutine body that waits for the result of the session's handshake.
internal class AwaitResultCoroutine(
    private val session: com.intellij.platform.split.connection.n.n.D.j,
) : suspend (CoroutineScope) -> com.intellij.platform.split.connection.n.D.s.f {
    override suspend fun invoke(scope: CoroutineScope): com.intellij.platform.split.connection.n.D.s.f {
        return session.n().D()
    }
}
