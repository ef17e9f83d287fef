// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

open class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)
  var shortcutSet: ShortcutSet = ShortcutSet()
  override fun toString() = templatePresentation.text ?: javaClass.simpleName
}
