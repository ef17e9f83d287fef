// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor

import com.intellij.openapi.util.UserDataHolder

/** A text editor; what a test or host needs beyond user data it implements itself. */
interface Editor : UserDataHolder {
  val isDisposed: Boolean get() = false
  val virtualFile: com.intellij.openapi.vfs.VirtualFile? get() = null
}
