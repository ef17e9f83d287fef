// Stand-in for the host platform (plain; see README).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

/** Cancels this job when [disposable] is disposed. */
fun Job.cancelOnDispose(disposable: Disposable) = Disposer.register(disposable) { cancel() }
