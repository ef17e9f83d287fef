// Stand-in for the host platform (plain; see README).
package com.intellij.util.ui

interface ComponentWithEmptyText {
  val emptyText: StatusText
}
