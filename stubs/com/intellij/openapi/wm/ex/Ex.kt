// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.util.ui.StatusText
import javax.swing.Icon

interface ToolWindowEx : ToolWindow {
  fun getDecorator(): InternalDecorator
  fun getDecoration(): ToolWindowDecoration
  fun getEmptyText(): StatusText?
  fun canCloseContents(): Boolean
  fun getInternalType(): ToolWindowType
  fun stretchWidth(value: Int)
  fun stretchHeight(value: Int)
  fun setAdditionalGearActions(additionalGearActions: ActionGroup?)

  class ToolWindowDecoration(val icon: Icon?, val actionGroup: ActionGroup?)
}
