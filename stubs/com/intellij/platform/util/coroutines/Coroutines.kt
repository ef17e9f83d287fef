// Stand-in for the host platform (plain; see README).
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Maps each element in its own coroutine, all at once. */
suspend fun <T, R> Collection<T>.mapConcurrent(transform: suspend (T) -> R): List<R> =
  coroutineScope { map { async { transform(it) } }.awaitAll() }
