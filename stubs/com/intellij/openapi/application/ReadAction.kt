// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.application

import java.util.concurrent.Callable

object ReadAction {
  @JvmStatic fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}
