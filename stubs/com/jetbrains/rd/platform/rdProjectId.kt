// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

val Project.rdProjectId: RdProjectId get() = getOrCreateRdProjectId(this)
