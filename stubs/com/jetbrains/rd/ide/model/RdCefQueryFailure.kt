// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class RdCefQueryFailure(val errorCode: Int, val errorMessage: String?) : RdCefQueryResponse()
