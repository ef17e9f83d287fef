// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem.remoting

/** Where an action runs in a split IDE. */
enum class ActionRemoteBehavior { FrontendOnly, BackendOnly, Duplicated }

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior?
}

/** An action that stands under another action's id. */
interface ActionWithMergeId {
  val mergeId: String
}
