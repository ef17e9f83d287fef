// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

class Separator(text: String? = null) : AnAction(text)
