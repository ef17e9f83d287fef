package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.fileTransmissionModel
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import java.io.File
import java.util.concurrent.CompletableFuture

/** Moves files between the host and a client over the client's protocol; a service of each client's session. */
class FileTransmissionHost(private val session: ClientAppSession) {
  private val model: FileTransmissionModel get() = session.protocol.fileTransmissionModel

  /** Sends [file] to the client under [request]; completes once the client has it. */
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> =
    CoroutineScope(Dispatchers.IO).future { model.sendFile.startSuspending(request to file.readBytes()) }

  /** The content of the file the client transmits under [request]. */
  suspend fun receiveFile(request: FileTransmissionRequest): ByteArray = model.receiveFile.startSuspending(request)
}

val ClientAppSession.transmissionHost: FileTransmissionHost get() = service()
