/*
 * Checks that the controller session's request engine runs an RdNavigationBarRequest through its
 * processor and refuses a request that no processor takes.
 */
package com.jetbrains.rdserver.navigation

import com.jetbrains.rd.ide.model.RdNavigationBarRequest
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.registerUndoServices
import com.jetbrains.rdserver.requests.getEngine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NavBarTest {
  @Test
  fun `a navigation bar request reaches its processor, one that no processor takes is refused`() {
    registerUndoServices()
    val engine = getEngine(Host.controllerSession)
    runBlocking { engine.requests.startSuspending(RdNavigationBarRequest()) }
    // Once the navigation bar request finishes, no session is left as current.
    assertNull(engine.currentSession)
    // A plain Any has no processor, so startSuspending throws IllegalArgumentException.
    assertThrows<IllegalArgumentException> { runBlocking { engine.requests.startSuspending(Any()) } }
  }
}
