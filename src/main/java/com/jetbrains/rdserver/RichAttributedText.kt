package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichAttributedText

/** This text as the client shows it. */
fun String.toRichAttributedText(): RdRichAttributedText = RdRichAttributedText(this)
