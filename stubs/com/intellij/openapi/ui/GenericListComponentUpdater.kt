// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.ui

/** Replaces a list's items as they are computed in the background. */
interface GenericListComponentUpdater<T> {
  fun replaceModel(data: List<T>)
}
