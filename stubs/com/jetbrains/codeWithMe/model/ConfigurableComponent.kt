// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

/** The client's request for a configurable's content; the host sets [content]. */
class ConfigurableComponent {
  val content = Property<ConfigurableComponentContent?>(null)
}
