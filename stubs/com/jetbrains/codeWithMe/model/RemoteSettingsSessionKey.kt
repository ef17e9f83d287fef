// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.ide.model.RdProjectId

data class RemoteSettingsSessionKey(val projectId: RdProjectId?)
