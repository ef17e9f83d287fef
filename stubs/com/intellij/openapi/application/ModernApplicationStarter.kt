// Stand-in for the host platform (plain; see README): a command the IDE starts with its command-line arguments.
package com.intellij.openapi.application

abstract class ModernApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
