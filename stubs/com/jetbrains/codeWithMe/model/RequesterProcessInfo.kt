// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

/** The process that asks the agent, where the host can tell. */
class RequesterProcessInfo(val pid: Long)
