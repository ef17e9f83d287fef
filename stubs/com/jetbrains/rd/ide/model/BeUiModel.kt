// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.reactive.ViewableMap

/** The client's popups and balloons. */
class BeUiModel {
  val beBalloons = ViewableMap<Int, BeBalloon>()
}

val Protocol.beUiModel: BeUiModel get() = getOrCreateExtension(BeUiModel::class.java) { BeUiModel() }
