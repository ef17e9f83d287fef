/*
 * One top-level logger for this package, using RemoteSessionService's class as its category.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

val logger: Logger = logger<RemoteSessionService>()
