// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

/** A request of the client's undo for the project [projectId]. */
abstract class RdAbstractUndoRequest(val projectId: RdProjectId)
