// Stand-in for the host platform (plain; see README).
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt
