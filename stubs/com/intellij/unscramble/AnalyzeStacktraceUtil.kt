// Stand-in for the host platform (plain; see README).
package com.intellij.unscramble

import com.intellij.execution.filters.Filter
import com.intellij.openapi.extensions.ExtensionPointName

object AnalyzeStacktraceUtil {
  @JvmField val EP_NAME: ExtensionPointName<Filter> = ExtensionPointName("com.intellij.analyzeStacktraceFilter")
}
