// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** At an editor's caret. */
data class BePopupPositionEditorContext(val textControlId: TextControlId, val position: BePopupPosition?) : BePopupPositionContext()
