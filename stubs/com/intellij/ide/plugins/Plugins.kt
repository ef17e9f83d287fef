// Stand-in for the host platform (plain; see README).
package com.intellij.ide.plugins

import com.intellij.util.messages.Topic

/**
 * pluginId is a String here, whereas the platform's descriptor gives a PluginId.
 */
interface IdeaPluginDescriptor {
  val pluginId: String
}

interface DynamicPluginListener {
  fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {}
  fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {}

  companion object {
    @JvmField val TOPIC: Topic<DynamicPluginListener> = Topic.create("DynamicPluginListener", DynamicPluginListener::class.java)
  }
}
