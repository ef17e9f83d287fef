/*
 * Sets the composite model's openWithFocus property to the request, storing null as it is.
 */
package com.jetbrains.rdserver.fileEditors

import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest

internal fun applyOpenRequest(model: FileEditorCompositeModel, openRequest: OpenWithFocusRequest?) {
  model.openWithFocus.set(openRequest)
}
