// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

abstract class RdCmdGroupId {
  override fun toString(): String = javaClass.simpleName
}
