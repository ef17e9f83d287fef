/*
 * Handles navigation bar requests on the backend: execute returns at once without reading the
 * context, change scope or request, so nothing is sent back.
 */
package com.jetbrains.rdserver.navigation

import com.jetbrains.rd.ide.model.RdNavigationBarRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.RequestExecutionContext

class BackendNavBarRequestProcessor : BackendRdRequestProcessor<RdNavigationBarRequest> {
  override val description = ""
  override suspend fun execute(
    context: RequestExecutionContext,
    changeScope: ChangeScope,
    request: RdNavigationBarRequest
  ) {
  }
}
