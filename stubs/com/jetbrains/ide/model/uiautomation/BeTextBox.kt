// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property

class BeTextBox : BeControl() {
  val text = Property("")
  val validationStyle = Property(ValidationStyle.Default)
}
