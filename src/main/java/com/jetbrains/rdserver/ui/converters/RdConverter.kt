package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JComponent

/** Turns a kind of Swing component into the client's control model; [toBeModel] consults the registered ones. */
interface RdConverter<T : JComponent> {
  fun convert(component: T, trackOptions: TrackOptions, lifetime: Lifetime): BeControl

  /** A converter for [componentClass] and its subclasses, as the host registers it. */
  class Bean<T : JComponent>(val componentClass: Class<T>, val converter: RdConverter<T>) {
    fun convertIfMatches(component: JComponent, trackOptions: TrackOptions, lifetime: Lifetime): BeControl? =
      if (componentClass.isInstance(component)) converter.convert(componentClass.cast(component), trackOptions, lifetime) else null
  }

  companion object {
    val EP_NAME = ExtensionPointName<Bean<*>>("com.jetbrains.rdserver.rdConverter")
  }
}
