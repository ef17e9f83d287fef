// Stand-in for the host platform (plain; see README): the IDE's handler of external command lines; it keeps what reached it.
package com.intellij.ide

object CommandLineProcessor {
  @Volatile var lastCommandLine: List<String>? = null
    private set

  @JvmStatic fun processExternalCommandLine(args: List<String>, currentDirectory: String?) {
    lastCommandLine = args
  }
}
