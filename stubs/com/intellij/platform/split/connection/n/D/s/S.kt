// Stand-in for the host platform (plain; see README): the connection library's handshake result.
package com.intellij.platform.split.connection.n.D.s

class f(val clientId: String, val hostName: String)
