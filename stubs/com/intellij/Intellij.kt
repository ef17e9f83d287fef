// Stand-in for the host platform (plain; see README).
package com.intellij

object CommonBundle {
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
