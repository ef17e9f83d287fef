// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.actionSystem

/** A toolbar's component implements this. */
interface ActionToolbar
