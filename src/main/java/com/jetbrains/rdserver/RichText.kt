package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichText
import java.awt.Color

/** This text for the client, in [foreground] when one is given. */
fun String.toRichText(foreground: Color? = null): RdRichText = RdRichText(this, foreground?.rgb)
