// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property

class FileEditorCompositeModel {
  val openWithFocus = Property<OpenWithFocusRequest?>(null)
}
