// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor

data class LogicalPosition @JvmOverloads constructor(val line: Int, val column: Int, val leansForward: Boolean = false)
