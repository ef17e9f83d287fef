// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable

/** Runs [action] as a read action once the constraints hold. */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T =
  ApplicationManager.getApplication().runReadAction(Computable(action))
