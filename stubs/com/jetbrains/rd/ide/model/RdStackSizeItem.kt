// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

data class RdStackSizeItem(val fileId: RdFileId?, val undoStackSize: Int, val redoStackSize: Int) : RdPatchItem()
