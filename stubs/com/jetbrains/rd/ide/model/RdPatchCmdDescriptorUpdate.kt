// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

data class RdPatchCmdDescriptorUpdate(val name: String, val groupId: RdCmdGroupId?, val projectId: RdProjectId) : RdPatchCmdDescriptor()
