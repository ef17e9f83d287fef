// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

/** An editor's gutter. */
abstract class EditorGutterComponentEx : JComponent() {
  abstract val editor: Editor
}
