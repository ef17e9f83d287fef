// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Point

/** A text editor on a grid of fixed-size cells, without folding or soft wraps. */
open class EditorImpl : UserDataHolderBase(), Editor {
  open val lineHeight: Int get() = 16
  open val charWidth: Int get() = 8
  val contentComponent: EditorComponentImpl by lazy { EditorComponentImpl(this) }
  open val editorKind: com.intellij.openapi.editor.EditorKind get() = com.intellij.openapi.editor.EditorKind.MAIN_EDITOR
  val scrollPane: javax.swing.JScrollPane by lazy { javax.swing.JScrollPane(contentComponent) }
  /** The editor's whole component: its scroll pane with the content inside. */
  val component: javax.swing.JComponent by lazy { javax.swing.JPanel(java.awt.BorderLayout()).apply { add(scrollPane) } }
  var isPaintingSuppressed = false
    private set
  fun suppressPainting(suppress: Boolean) { isPaintingSuppressed = suppress }

  fun visualToLogicalPosition(position: VisualPosition): LogicalPosition =
    LogicalPosition(position.line, position.column, position.leansRight)

  fun xyToLogicalPosition(point: Point): LogicalPosition = LogicalPosition(point.y / lineHeight, point.x / charWidth)
}
