// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

data class ConfigurableGroupInfo(val id: String, val displayName: String, val configurableIds: List<String>)
