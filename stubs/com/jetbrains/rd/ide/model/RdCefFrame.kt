// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

class RdCefFrame(val identifier: String, val name: String, val url: String, val isMain: Boolean)
