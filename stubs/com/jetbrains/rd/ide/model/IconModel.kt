// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** An icon as the client receives it: its size and its pixels (ARGB, row by row). */
class IconModel(val width: Int, val height: Int, val pixels: IntArray)
