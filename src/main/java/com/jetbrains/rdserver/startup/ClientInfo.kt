package com.jetbrains.rdserver.startup

/** What is known of a connecting client. */
class ClientInfo(private val clientId: String, private val hostName: String) {
  fun clientId(): String = clientId
  fun hostName(): String = hostName
}
