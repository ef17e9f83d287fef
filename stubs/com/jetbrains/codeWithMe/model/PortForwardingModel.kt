// Stand-in for the host platform (plain; see README): the client's port forwarding model.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdCall

class PortForwardingModel {
  /** Asks the client whether it accepts forwarding the given port in reverse; the client sets the handler. */
  val askReverseForwardingConfirmation = RdCall<Int, Boolean>()
}

val Protocol.portForwardingModel: PortForwardingModel get() = getOrCreateExtension(PortForwardingModel::class.java) { PortForwardingModel() }
