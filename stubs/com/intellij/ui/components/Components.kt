// Stand-in for the host platform (plain; see README).
package com.intellij.ui.components

import javax.swing.JScrollPane

open class JBScrollPane : JScrollPane()
