// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.colors

data class TextAttributesKey(val externalName: String)
