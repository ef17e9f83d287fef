// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** Text as the client shows it. */
data class RdRichAttributedText(val text: String)
