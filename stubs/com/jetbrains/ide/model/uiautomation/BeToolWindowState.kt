// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

enum class BeToolWindowState { Hidden, Shown, Active }
