// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.util

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Completes after [delay]. */
fun delayFuture(delay: Duration): CompletableFuture<Unit> =
  CompletableFuture<Unit>().completeOnTimeout(Unit, delay.toMillis(), TimeUnit.MILLISECONDS)
