// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

enum class FilterKind { StackTrace, Console, All }
