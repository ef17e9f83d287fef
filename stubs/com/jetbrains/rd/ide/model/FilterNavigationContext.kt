// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class FilterNavigationContext(val text: String, val filterKind: FilterKind, val hyperlink: FilterHyperlinkModel)
