// Stand-in for the host platform (plain; see README).
package com.intellij.ui

import javax.swing.JComponent

interface ActiveComponent {
  fun getComponent(): JComponent
}
