// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl

class BeControlConfigurableComponentContent(val control: BeControl) : ConfigurableComponentContent()
