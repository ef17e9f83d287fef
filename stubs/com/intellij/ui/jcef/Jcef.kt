// Stand-in for the host platform (plain; see README).
package com.intellij.ui.jcef

import javax.swing.JPanel

/** An embedded browser; only its panel is seen here. */
class JBCefBrowser {
  class MyPanel : JPanel()
}
