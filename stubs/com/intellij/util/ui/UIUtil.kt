// Stand-in for the host platform (plain; see README).
package com.intellij.util.ui

object UIUtil {
  /** The index the mnemonic marker '&' gives in the text without it, or -1. */
  @JvmStatic fun getDisplayMnemonicIndex(text: String): Int = text.indexOf('&').takeIf { it in 0 until text.length - 1 } ?: -1
  @JvmStatic fun removeMnemonic(text: String): String = getDisplayMnemonicIndex(text).let { if (it < 0) text else text.removeRange(it, it + 1) }
}
