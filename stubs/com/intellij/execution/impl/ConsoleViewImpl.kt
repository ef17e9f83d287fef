// Stand-in for the host platform (plain; see README).
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import javax.swing.JPanel

/** A console: a panel around its output editor. */
open class ConsoleViewImpl(val editor: Editor?) : JPanel()
