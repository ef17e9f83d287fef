// Stand-in for the host platform (plain; see README).
package com.intellij.ui.border

import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.EmptyBorder
import javax.swing.border.TitledBorder

/** A titled border with the host's spacing: inside the title line and around it. */
class IdeaTitledBorder(title: String?, indent: Int, val outsideInsets: Insets) : TitledBorder(title) {
  val insideInsets = Insets(0, indent, 0, 0)
}

/** A border known by name. */
class NamedBorder(val name: String, border: Border) : Border by border {
  constructor(name: String, insets: Insets) : this(name, EmptyBorder(insets))
}
