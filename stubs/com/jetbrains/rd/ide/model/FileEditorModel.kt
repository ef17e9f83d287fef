// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

/** The client-side model of a file editor; each kind of editor has its own. */
open class FileEditorModel
