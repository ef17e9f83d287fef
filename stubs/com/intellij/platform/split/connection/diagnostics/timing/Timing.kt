// Stand-in for the host platform (plain; see README).
package com.intellij.platform.split.connection.diagnostics.timing

interface Source

interface Timer
