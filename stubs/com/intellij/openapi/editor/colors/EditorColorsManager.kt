// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.colors

class EditorColorsManager {
  val globalScheme: EditorColorsScheme = EditorColorsScheme("Default")

  companion object {
    private val instance = EditorColorsManager()
    @JvmStatic fun getInstance(): EditorColorsManager = instance
  }
}
