// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdCall

/** Files between the host and a client; the client sets the handlers. */
class FileTransmissionModel {
  /** Host to client: a file's content under its request. */
  val sendFile = RdCall<Pair<FileTransmissionRequest, ByteArray>, Unit>()
  /** Client to host: the content of the file the client transmits under a request. */
  val receiveFile = RdCall<FileTransmissionRequest, ByteArray>()
}

val Protocol.fileTransmissionModel: FileTransmissionModel get() = getOrCreateExtension(FileTransmissionModel::class.java) { FileTransmissionModel() }
