// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.ide.model

/** What a command item tells the client. */
abstract class RdPatchCmdDescriptor
