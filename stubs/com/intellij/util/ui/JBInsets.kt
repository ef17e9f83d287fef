// Stand-in for the host platform (plain; see README).
package com.intellij.util.ui

import java.awt.Insets

/** Insets in unscaled units. */
class JBInsets(top: Int, left: Int, bottom: Int, right: Int) : Insets(top, left, bottom, right)
