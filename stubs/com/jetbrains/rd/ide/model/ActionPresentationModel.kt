// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

data class ActionPresentationModel(val text: String?, val description: String?, val isEnabled: Boolean, val isVisible: Boolean)
