// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.module.Module

object PlatformCoreDataKeys {
  @JvmField val SELECTED_ITEM: DataKey<Any> = DataKey.create("selectedItem")
  @JvmField val SELECTED_ITEMS: DataKey<Array<Any>> = DataKey.create("selectedItems")
  @JvmField val MODULE: DataKey<Module> = DataKey.create("module")
}
