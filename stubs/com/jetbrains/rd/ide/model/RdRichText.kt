// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** Text in one colour (rgb), as the client shows it. */
data class RdRichText(val text: String, val foreground: Int? = null)
