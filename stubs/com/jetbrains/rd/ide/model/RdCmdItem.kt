// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

data class RdCmdItem(val descriptor: RdPatchCmdDescriptor) : RdPatchItem()
