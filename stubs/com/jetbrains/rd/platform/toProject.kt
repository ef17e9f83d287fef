// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

/** The open project with this id, if any. */
fun RdProjectId.toProject(): Project? =
  ClientSessionsManager.getAppSessions(ClientKind.ALL).flatMap { it.projectSessions }.map { it.project }.firstOrNull { it.locationHash == value }
