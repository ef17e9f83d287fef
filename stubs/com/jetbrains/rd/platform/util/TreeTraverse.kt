// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.util

import javax.swing.JComponent

object TreeTraverse {
  /** All nodes below [root], depth first, without the root. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): Sequence<JComponent> =
    children(root).flatMap { sequenceOf(it) + descendantsDfs(it, children) }

  /** [node] and its ancestors up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}
