// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** A page's query, sent by the client's browser. */
class RdCefQuery(val queryId: Long, val request: String, val persistent: Boolean, val frame: RdCefFrame)
