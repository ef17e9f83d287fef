// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.FileTransmissionRequest

class DiagnosticsModel {
  /** The client's answer: the request it transmits its log under, or null when it sends none. */
  val getLog = RdCall<Unit, FileTransmissionRequest?>()
}

val Protocol.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class.java) { DiagnosticsModel() }
