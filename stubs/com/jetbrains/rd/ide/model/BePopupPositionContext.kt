// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** Where on the client a popup is placed. */
sealed class BePopupPositionContext
