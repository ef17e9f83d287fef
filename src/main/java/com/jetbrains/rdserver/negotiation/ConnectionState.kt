package com.jetbrains.rdserver.negotiation

/** The host's answer to a connecting client. */
enum class ConnectionState { USER_DECLINED, GUEST_LIMIT_REACHED, ACCEPTED_FOR_ONE, REQUIRES_PASSWORD }
