// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon

/** Dialogs: the user's answer is given by whoever hosts the plug-in (the example host or a test). */
object Messages {
  const val OK = 0
  const val CANCEL = 2
  @Volatile var userAnswer: ((message: String) -> Int)? = null

  @JvmStatic fun getWarningIcon(): Icon? = null
  @JvmStatic fun getErrorIcon(): Icon? = null
  /** What was shown, "title: message" each; nothing modal opens. */
  val shownMessages = java.util.concurrent.CopyOnWriteArrayList<String>()
  @JvmStatic fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) { shownMessages.add("$title: $message") }
  @JvmStatic fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
    (userAnswer ?: error("No user to answer: $message")).invoke(message)
}
