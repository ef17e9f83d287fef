package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.impl.DefaultUiDslRendererProvider
import javax.swing.ListCellRenderer

/**
 * Supplies a [BeUIDslListRowRenderer] instead of the default UI DSL renderer when applicable.
 */
class BeUIDslRendererProvider : DefaultUiDslRendererProvider() {

    // The local-client check is flipped when the inversion flag is set
    private fun isApplicable(): Boolean {
        return BeUIDslListRowRenderer.isInverted xor ClientId.isCurrentlyUnderLocalId()
    }

    override fun <T> getLcrRenderer(renderContent: (row: LcrRow<T>) -> Unit): ListCellRenderer<T> = if (BeUIDslListRowRenderer.isInverted && isApplicable()) {
        BeUIDslListRowRenderer(renderContent)
    } else {
        super.getLcrRenderer(renderContent)
    }
}
