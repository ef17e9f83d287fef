// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.markup

import java.awt.Color

/** How a range of text looks. */
data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null, val fontType: Int = 0)
