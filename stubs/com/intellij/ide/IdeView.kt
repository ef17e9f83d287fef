// Stand-in for the host platform (plain; see README).
package com.intellij.ide

import com.intellij.psi.PsiDirectory

interface IdeView {
  val directories: Array<PsiDirectory>
}
