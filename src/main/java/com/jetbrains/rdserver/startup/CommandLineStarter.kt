/*
 * Starts the application by handing its command-line arguments to the IDE's external command-line
 * processor.
 */
package com.jetbrains.rdserver.startup

import com.intellij.ide.CommandLineProcessor
import com.intellij.openapi.application.ModernApplicationStarter

class CommandLineStarter : ModernApplicationStarter() {
    override suspend fun start(args: List<String>) {
        // Every argument except the first is forwarded, and the second parameter is passed as
        // null.
        CommandLineProcessor.processExternalCommandLine(
            args.drop(1),
            null
        )
    }
}
