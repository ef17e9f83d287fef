// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application

object ClientSessionsUtil {
  /** Runs [action] for each app session of [kind], under its client id. */
  @JvmStatic fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) {
    ClientSessionsManager.getAppSessions(kind).forEach { session -> ClientId.withClientId(session.clientId) { action(session) } }
  }
}
