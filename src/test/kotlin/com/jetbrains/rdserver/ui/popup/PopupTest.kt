/*
 * Drives the backend popup and balloon classes for a guest session. It checks that the chooser
 * builder's settings reach the created popup and that choosing reaches its callback. It also
 * checks that showing an RdBalloon puts one model into the protocol's beBalloons map, which the
 * client sees, and that the client firing hide, the client removing the entry, or the host calling
 * hide closes the balloon. Every close goes to one shared listener that appends event.isOk to
 * closed, so each test states both how many closes it expects and whether each was ok.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.rd.ide.model.BePopupPositionPointContext
import com.jetbrains.rd.ide.model.beUiModel
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.registerPopupServices
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.jetbrains.rd.util.reactive.fire
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PopupTest {
  /**
   * The session is a guest, and the popup services are registered on it before any popup or
   * balloon is built for it.
   */
  private val session = Host.remoteSession("popup-client", com.intellij.openapi.client.ClientType.GUEST).also { registerPopupServices(it) }
  /**
   * This is the client's view of shown balloons, which the tests read to see what was shown and
   * clear to act as the client removing one.
   */
  private val balloons = session.protocol.beUiModel.beBalloons
  private val closed = mutableListOf<Boolean>()
  private val listener = object : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) { closed += event.isOk }
  }
  private val owner = JPanel().apply { setBounds(0, 0, 100, 100) }

  /**
   * Each balloon gets the shared listener, so its closes land in closed.
   */
  private fun balloon(content: JLabel = JLabel("Done")) = RdBalloon(session, RdBalloonSettings(content, "Build")).also { it.addListener(listener) }

  @Test
  fun `the chooser's settings reach the popup and choosing reaches the callback`() {
    val list = JList(arrayOf("a", "b", "c"))
    val chosen = mutableListOf<String>()
    val builder = BackendBePopupChooserBuilder(session, list)
    builder.setTitle("Pick").setResizable(true).addListener(listener)
    builder.setItemChosenCallback(Consumer<String> { chosen += it })
    val popup = builder.createPopup() as BackendBeAbstractPopup
    assertEquals(listOf("Pick", true, list), listOf(popup.settings.title, popup.settings.resizable, popup.settings.content))
    // Index 2 selects "c", so chooseSelected is expected to pass "c" to the callback and to close
    // the popup once as ok, giving closed equal to [true].
    list.selectedIndex = 2
    popup.chooseSelected()
    assertEquals(listOf("c"), chosen)
    assertEquals(listOf(true), closed)
  }

  @Test
  fun `a balloon is shown once in the client's map and the client's hide closes it once`() {
    val shown = mutableListOf<Balloon>()
    val connection = Host.application.messageBus.connect()
    connection.subscribe(BalloonListener.TOPIC, object : BalloonListener { override fun balloonShown(balloon: Balloon) { shown += balloon } })
    val balloon = balloon()
    balloon.show(RelativePoint(owner, Point(5, 6)), Balloon.Position.below)
    // The second show of the same balloon is expected to add no second map entry and no second
    // BalloonListener event.
    balloon.show(RelativePoint(owner, Point(5, 6)), Balloon.Position.below)
    // The connection is disposed before the asserts, so balloons shown by later tests no longer
    // reach shown.
    connection.dispose()
    assertEquals(listOf<Balloon>(balloon), shown)
    val model = balloons.values.single()
    assertEquals("Build", model.settings.title)
    assertTrue(model.context.value is BePopupPositionPointContext)
    assertFalse(balloon.wasFadedOut())
    // The client's hide with true is expected to close the balloon as ok and remove its entry; the
    // host's hide that follows must not close it again, so closed stays [true].
    model.hideWithResult.fire(true)
    balloon.hide()
    assertEquals(listOf(true), closed)
    assertTrue(balloons.isEmpty() && balloon.isDisposed() && balloon.wasFadedOut())
  }

  @Test
  fun `removal by the client or the host's hide close it, skipped balloons are not shown`() {
    balloon().show(RelativePoint(owner, Point(0, 0)), Balloon.Position.above)
    // Clearing the map stands for the client removing the first balloon, which is expected to
    // close it with false; the host's hide of the second gives the second false.
    balloons.clear()
    val hidden = balloon().apply { show(RelativePoint(owner, Point(0, 0)), Balloon.Position.above) }
    hidden.hide()
    assertEquals(listOf(false, false), closed)
    // Content marked FAKE_BALLOON, and below that an owner that is not visible, are both expected
    // to keep the balloon out of the map, so it stays empty.
    balloon(JLabel().apply { putClientProperty(InfoAndProgressPanel.FAKE_BALLOON, true) }).show(RelativePoint(owner, Point(0, 0)), null)
    balloon().show(RelativePoint(JPanel().apply { isVisible = false }, Point(0, 0)), null)
    assertTrue(balloons.isEmpty())
  }
}
