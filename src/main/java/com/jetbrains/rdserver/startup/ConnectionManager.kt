package com.jetbrains.rdserver.startup

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.n.n.D.Y
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress

/** Opens the connections whose clients [state] negotiates and starts; they last as long as [lifetime]. */
class ConnectionManager(private val lifetime: Lifetime, private val state: CoroutineState) {
  suspend fun connect(address: InetSocketAddress) = coroutineScope {
    TracedConnectCoroutine(lifetime, TransportType.TCP, address.toString(), state, true, Y(address))(this)
  }
}
