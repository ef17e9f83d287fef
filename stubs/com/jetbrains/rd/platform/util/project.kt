// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

val DataContext.project: Project? get() = getData(CommonDataKeys.PROJECT)
