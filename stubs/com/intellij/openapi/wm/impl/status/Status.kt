// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.wm.impl.status

object InfoAndProgressPanel {
  /** Client property of a balloon's content that is never shown. */
  @JvmField val FAKE_BALLOON = "InfoAndProgressPanel.fakeBalloon"
}
