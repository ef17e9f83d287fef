// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.Property

class BeRichText : BeAbstractText() {
  val text = Property(RdRichText(""))
}
