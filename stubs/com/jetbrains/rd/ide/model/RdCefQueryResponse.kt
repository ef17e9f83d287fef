// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

/** The answer to a page's query. */
sealed class RdCefQueryResponse
