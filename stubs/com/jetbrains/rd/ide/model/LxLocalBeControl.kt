// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl

/** A part of a painted window that the client shows as a control instead. */
class LxLocalBeControl(val model: BeControl)
