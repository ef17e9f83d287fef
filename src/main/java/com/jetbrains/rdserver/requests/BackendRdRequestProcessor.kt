package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.requests.ChangeScope

/** What a request of a client runs with. */
class RequestExecutionContext(val appSession: ClientAppSession)

/** Executes the client's requests of type [T]; registered as an extension. */
interface BackendRdRequestProcessor<T : Any> {
  companion object {
    val EP: ExtensionPointName<BackendRdRequestProcessor<*>> = ExtensionPointName.create("com.jetbrains.rdserver.rdRequestProcessor")
  }

  val description: String

  suspend fun execute(context: RequestExecutionContext, changeScope: ChangeScope, request: T)
}
