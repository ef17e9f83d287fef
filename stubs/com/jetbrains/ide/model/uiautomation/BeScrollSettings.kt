// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

enum class BeScrollSettings { NO_AUTOSCROLL, AUTOSCROLL_TO_SELECTION }
