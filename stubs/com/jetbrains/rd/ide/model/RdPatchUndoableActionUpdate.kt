// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

data class RdPatchUndoableActionUpdate(val actionType: String, val affectedDocs: List<RdFileId>?, val isGlobal: Boolean, val projectId: RdProjectId) : RdPatchCmdDescriptor()
