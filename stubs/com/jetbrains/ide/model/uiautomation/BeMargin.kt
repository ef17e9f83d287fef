// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)
