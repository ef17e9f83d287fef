// Stand-in for the host platform (plain; see README).
package com.intellij.ide

interface CopyProvider
