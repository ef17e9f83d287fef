/*
 * Handles each request a client's app session sends. The handler set at construction calls
 * execute, which picks a processor and opens an accumulating engine session named after the
 * processor's description or the request's class. It then runs the request with that session's
 * change scope and closes the session under the client's id, whether the request succeeds or
 * throws. Undo requests need no processor; their handling is bracketed by the undo manager's start
 * and finish calls.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.undo.BackendUndoManager
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The patch engine of a client's app session: each request the client sends runs in a session of the engine,
 * whose changes go back to the client when it closes. Undo requests go to the project's undo manager,
 * the others to the registered processor of their type.
 */
class BackendPatchEngineHost(private val session: ClientAppSession) : Disposable {
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  val engine = RdPatchEngine()

  init {
    engine.requests.setSuspend { _, request -> execute(request) }
  }

  private suspend fun execute(request: Any) {
    // The first registered processor whose type argument matches the request wins; with none,
    // execute throws before any engine session is opened.
    val processor = if (request is RdAbstractUndoRequest) null
    else BackendRdRequestProcessor.EP.extensionList.firstOrNull { it.requestType()?.isInstance(request) == true }
         ?: throw IllegalArgumentException("No processor for ${request.javaClass.name}")
    val context = RequestExecutionContext(session)
    engine.openAccumulatingSession(true, processor?.description ?: request.javaClass.simpleName, session)
    try {
      val changeScope = engine.currentChangeScope
      @Suppress("UNCHECKED_CAST")
      if (request is RdAbstractUndoRequest) executeUndo(context, changeScope, request)
      else (processor as BackendRdRequestProcessor<Any>).execute(context, changeScope, request)
    }
    finally {
      // Being in finally, this also ends the session when the request throws or is cancelled.
      engine.closeCurrentSession(session.clientId.toString())
    }
  }

  private fun executeUndo(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    val project = request.projectId.toProject() ?: throw IllegalArgumentException("No project ${request.projectId}")
    // The cast throws ClassCastException when the project's undo manager is not a
    // BackendUndoManager.
    val undoManager = UndoManager.getInstance(project) as BackendUndoManager
    undoManager.frontendRequestExecutionStarted()
    try {
      undoManager.handleFrontendRequest(context, changeScope, request)
    }
    finally {
      undoManager.frontendRequestExecutionFinished()
    }
  }

  /**
   * Reads T only from a BackendRdRequestProcessor<T> that the processor's class implements
   * directly. It is null when the interface comes through a superclass or T is not a plain class,
   * so such a processor never matches.
   */
  private fun BackendRdRequestProcessor<*>.requestType(): Class<*>? =
    javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
      .firstOrNull { it.rawType == BackendRdRequestProcessor::class.java }?.actualTypeArguments?.firstOrNull() as? Class<*>

  override fun dispose() = scope.cancel()

  companion object {
    fun getInstance(session: ClientAppSession): BackendPatchEngineHost = session.service()
  }
}

fun getEngine(session: ClientAppSession): RdPatchEngine = BackendPatchEngineHost.getInstance(session).engine
