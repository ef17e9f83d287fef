/*
 * Tests LuxBackendLocalBeControlBinder through accept and through a LuxComponentAdapter that binds
 * a window's components with it. In a frame holding a button and an editor, only the editor is
 * bound, and its painting is suppressed while the binding lifetime lives. Editors in a modal
 * dialog, in the settings host window, inside an extra JScrollPane or marked forbidden are
 * refused. Components marked well-controlizable are taken. All adapters share one disposable.
 */
package com.jetbrains.rdserver.lux

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.ui.RemoteTransferUIManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBinder.AcceptBehavior
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.awt.Window
import javax.swing.*

class LuxBackendLocalBeControlBinderTest {
  private val binder = LuxBackendLocalBeControlBinder()
  private val disposable = Disposer.newDisposable()
  private val editor = EditorImpl()
  // The editor sits in a panel beside a button, so binding has to pick the editor and pass over
  // the button.
  private val frame = JFrame().apply { contentPane.add(JPanel().apply { add(JButton("Run")); add(editor.component) }) }

  // Disposing the shared disposable releases every adapter made during the test, and the frame is
  // disposed with it.
  @AfterEach
  fun tearDown() { Disposer.dispose(disposable); frame.dispose() }

  private fun adapter(window: Window) = LuxComponentAdapter(window, Host.controllerSession, disposable)

  @Test
  fun `the adapter binds the editor of a frame, not its button, and suppresses its painting while bound`() {
    val lifetime = LifetimeDefinition()
    val adapter = adapter(frame)
    // single() also checks that the frame yields exactly one binding.
    val binding = adapter.bind(lifetime, listOf(binder)).single()
    assertSame(editor.scrollPane, binding.hostComponent)
    assertTrue(editor.isPaintingSuppressed && adapter.isBound())
    lifetime.terminate()
    // Ending the lifetime undoes both effects: painting resumes and the adapter reports itself
    // unbound.
    assertFalse(editor.isPaintingSuppressed || adapter.isBound())
  }

  @Test
  fun `an editor in a modal dialog, the settings host window, a scroll pane or marked forbidden is not taken`() {
    val dialog = JDialog(frame, true).apply { contentPane.add(editor.component) }
    // The true argument makes the dialog modal.
    assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(editor.contentComponent, adapter(dialog)))
    // This client property on the root pane marks a window as the settings host window.
    val settingsWindow = JDialog().apply { rootPane.putClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY, true) }
    assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(editor.contentComponent, adapter(settingsWindow)))
    // Adding the editor's component to a new JScrollPane moves it out of the panel, and the binder
    // refuses it there.
    frame.contentPane.add(JScrollPane(editor.component))
    assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(editor.contentComponent, adapter(frame)))
    val other = EditorImpl().also { frame.contentPane.add(it.component) }
    // A second editor placed directly in the content pane is accepted.
    assertEquals(AcceptBehavior.ACCEPT_SKIP_SUBTREE, binder.accept(other.contentComponent, adapter(frame)))
    RemoteTransferUIManager.forbidBeControlizationInLux(other.contentComponent)
    // The forbid mark overrides that acceptance.
    assertEquals(AcceptBehavior.DO_NOT_ACCEPT, binder.accept(other.contentComponent, adapter(frame)))
    // tearDown disposes only the frame, so the dialogs made here are disposed at the end.
    dialog.dispose(); settingsWindow.dispose()
  }

  @Test
  fun `a well-controlizable component is taken, and without a session nothing is bound`() {
    val label = JLabel("x").also { RemoteTransferUIManager.setWellBeControlizable(it) }
    assertEquals(AcceptBehavior.ACCEPT_SKIP_SUBTREE, binder.accept(label, adapter(frame)))
    // With a null session, bind returns null even for a component that accept takes.
    assertNull(binder.bind(LifetimeDefinition(), label, LuxComponentAdapter(frame, null, disposable)))
  }

  @Test
  fun `the flush-aware alarm cannot start as its settings are hidden calls`() {
    // Any Throwable thrown by the constructor passes this check.
    assertThrows(Throwable::class.java) { LuxFlushAwareAlarm(adapter(frame)) }
  }
}
