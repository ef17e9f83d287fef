// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation)
