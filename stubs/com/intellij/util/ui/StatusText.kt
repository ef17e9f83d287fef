// Stand-in for the host platform (plain; see README).
package com.intellij.util.ui

/** The text a component shows while it is empty. */
open class StatusText
