/*
 * Sealed result type; Kotlin requires its implementations in this module and package.
 */
package com.jetbrains.rdserver.startup

sealed interface ConnectionResult
