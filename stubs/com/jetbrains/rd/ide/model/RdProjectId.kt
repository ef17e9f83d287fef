// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** The id of an open project on the protocol: its [com.intellij.openapi.project.Project.locationHash]. */
data class RdProjectId(val value: String)
