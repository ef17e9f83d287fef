// Stand-in for the host platform (plain; see README).
package com.intellij.ide.gdpr

data class Version(val major: Int, val minor: Int) {
  override fun toString() = "$major.$minor"
}
