/*
 * Tests BackendRemoteSettingsHost, which binds a remote settings session into the client's
 * remoteSettingsModel. Through that session the client opens, checks, resets and applies
 * configurables. The bind helper clears the session map, binds a new host on the test lifetime and
 * returns the single session left in the map. registerExampleConfigurables provides editor,
 * appearance and keymap, each counting its applies and keeping a stored value, and keymap's apply
 * fails. Messages.shownMessages collects what is shown to the user.
 */
package com.jetbrains.rdserver.options

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.example.*
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendRemoteSettingsHostTest {
  /**
   * This is a child of the host lifetime and is ended in tearDown, so each test's settings host
   * goes away with it.
   */
  private val lifetime = LifetimeDefinition(Host.lifetime)
  private val configurables = registerExampleConfigurables()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    Configurable.APPLICATION_CONFIGURABLE.extensionList.forEach { Configurable.APPLICATION_CONFIGURABLE.unregisterExtension(it) }
  }

  private fun bind(session: ClientAppSession): RemoteSettingsSession {
    // Clearing the map first means single() below sees only the session this bind creates.
    val sessions = session.protocol.remoteSettingsModel.remoteSettingsSessions.apply { clear() }
    // join waits until binding has finished before the map is read.
    runBlocking { BackendRemoteSettingsHost(lifetime, Host.project, session).bind().join() }
    return sessions.values.single()
  }

  /**
   * The cast fails when the content is not a BeControl content.
   */
  private fun content(component: ConfigurableComponent) = (component.content.value as BeControlConfigurableComponentContent).control

  @Test
  fun `the client edits, checks and applies configurables, only modified ones are applied and a failure is shown`() {
    val session = bind(Host.controllerSession)
    assertEquals(listOf("editor", "appearance", "keymap"), session.configurablesInfos.map { it.id })
    val (editor, editorContent) = openConfigurable(session, "editor")
    // The editor configurable has exactly one text box, and typing 8 into it is the change to
    // detect.
    content(editorContent).descendants().filterIsInstance<BeTextBox>().single().text.set("8")
    editor.checkIsModified.fire()
    assertTrue(editor.isModified.value)
    openConfigurable(session, "appearance")
    // Keymap is reset, and then its field is changed directly to emacs on the host side.
    openConfigurable(session, "keymap").first.reset.fire()
    configurables[2].field.text = "emacs"
    Messages.shownMessages.clear()
    session.apply.fire()
    // editor and keymap were modified and applied once each, while appearance was left alone.
    // keymap's apply failed, so its stored value stays default.
    assertEquals(listOf(1, 0, 1), configurables.map { it.applies })
    assertEquals(listOf("8", "dark", "default"), configurables.map { it.stored })
    // The failure surfaces as exactly one shown message.
    assertTrue(Messages.shownMessages.single().contains("The keymap is read-only"))
  }

  @Test
  fun `an unknown configurable gets a label, a guest an empty session`() {
    // An id with no configurable gets a label as its content.
    val (_, component) = openConfigurable(bind(Host.controllerSession), "missing")
    assertTrue(content(component) is BeLabel)
    val guest = bind(Host.remoteSession("settings-guest"))
    // A guest session gets no configurables and no groups.
    assertTrue(guest.configurablesInfos.isEmpty() && guest.groupInfos.isEmpty())
  }

  @Test
  fun `a configurable's apply from the client shows the failure, and a plug-in load replaces the session once the client lets it`() {
    val session = bind(Host.controllerSession)
    Messages.shownMessages.clear()
    openConfigurable(session, "keymap").first.apply.fire()
    assertEquals(1, Messages.shownMessages.size)
    com.intellij.openapi.application.ApplicationManager.getApplication().messageBus
      .syncPublisher(com.intellij.ide.plugins.DynamicPluginListener.TOPIC)
      .beforePluginUnload(object : com.intellij.ide.plugins.IdeaPluginDescriptor { override val pluginId = "p" }, false)
    // On a plug-in unload, the session is first marked as planned for disposal and kept until the
    // client allows it.
    assertTrue(waitUntil { session.plannedToDispose.value })
    val sessions = Host.controllerSession.protocol.remoteSettingsModel.remoteSettingsSessions
    assertSame(session, sessions.values.single())
    session.canBeDisposed.set(true)
    // Once canBeDisposed is set, a new session replaces the old one in the map.
    assertTrue(waitUntil { sessions.values.single() !== session })
  }
}
