package com.jetbrains.rdserver.startup

import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope

// Coroutine body that opens the connection to the given address.
internal class ConnectCoroutine(
    private val manager: ConnectionManager,
    private val address: InetSocketAddress,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.connect(address)
    }
}
