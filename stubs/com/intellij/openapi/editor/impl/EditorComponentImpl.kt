// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.impl

import javax.swing.JComponent

/** The component an editor paints its text in. */
open class EditorComponentImpl(val editor: EditorImpl) : JComponent()
