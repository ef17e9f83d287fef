// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.ide.model.uiautomation

data class BeTitledBorder(val title: String?, val innerMargin: Int, val outerMargin: BeMargin)
