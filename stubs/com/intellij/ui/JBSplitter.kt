// Stand-in for the host platform (plain; see README).
package com.intellij.ui

import javax.swing.JSplitPane

open class JBSplitter : JSplitPane()
