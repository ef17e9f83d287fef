// Stand-in for the host platform (plain; see README).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutor: ExecutorService = Executors.newCachedThreadPool { runnable -> Thread(runnable, "pooled thread").apply { isDaemon = true } }
  @JvmStatic fun getAppExecutorService(): ExecutorService = appExecutor
}
