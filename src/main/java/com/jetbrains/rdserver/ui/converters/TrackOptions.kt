package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientAppSession

/** Where a converted model is shown: some conversions (borders, sizes) depend on it. */
enum class BeConversionContext { DEFAULT, LUX, POPUP, SCROLL_PANE, TREE_GRID }

/** The client a model is converted for, and where it is shown. */
class TrackOptions(
  val session: ClientAppSession,
  val conversionContext: BeConversionContext = BeConversionContext.DEFAULT,
)
