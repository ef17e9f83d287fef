// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

/** The group id of the commands that change one document. */
class DocCommandGroupId(val document: Document)
