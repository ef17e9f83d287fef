// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class BePopupPositionEditorGutterContext(val line: Int, val column: Int, val textControlId: TextControlId, val position: BePopupPosition?) : BePopupPositionContext()
