// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

/** The id of an editor's text control on the client. */
data class TextControlId(val id: String)
