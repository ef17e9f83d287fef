// The example host's entry: `<job> [inputs...]` runs one job of the plug-in (see README).
package com.jetbrains.rdserver.example

import kotlin.system.exitProcess

val allJobs: Map<String, (List<String>) -> Unit>
  get() = startupJobs + portsJobs + logsJobs + settingsJobs + undoJobs + consoleJobs + toolWindowJobs + popupJobs

fun main(args: Array<String>) {
  val job = allJobs[args.firstOrNull()]
  if (job == null) {
    System.err.println("usage: <job> [inputs...]; jobs: " + allJobs.keys.sorted().joinToString(" "))
    exitProcess(2)
  }
  job(args.drop(1))
  exitProcess(0)
}
