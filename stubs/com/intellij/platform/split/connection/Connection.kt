// Stand-in for the host platform (plain; see README): the connection library's transports.
package com.intellij.platform.split.connection

enum class TransportType { TCP }
