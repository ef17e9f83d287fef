package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

/** The plug-in's messages; a missing key reads as `!key!`, as the host's bundles read it. */
object SplitBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any?): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else "!$key!"
}
