// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val position: BePopupPosition?) : BePopupPositionContext()
