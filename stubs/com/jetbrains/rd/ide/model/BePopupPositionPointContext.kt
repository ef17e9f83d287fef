// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** At a point of the screen. */
data class BePopupPositionPointContext(val x: Int, val y: Int, val position: BePopupPosition?) : BePopupPositionContext()
