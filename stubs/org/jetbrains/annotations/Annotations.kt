// Replacement of the annotations package (only what the code uses; see README).
package org.jetbrains.annotations

annotation class TestOnly
annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}
annotation class NonNls
annotation class PropertyKey(val resourceBundle: String)

class ApiStatus {
  annotation class Internal
  annotation class Experimental
  annotation class Obsolete(val since: String = "")
  annotation class ScheduledForRemoval(val inVersion: String = "")
  annotation class OverrideOnly
}
