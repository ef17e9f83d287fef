// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

class TopComponentControllerModel {
  val showProgress = Property(false)
}
