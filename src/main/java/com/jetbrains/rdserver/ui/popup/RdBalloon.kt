/*
 * Shows a balloon for a remote client session by putting a model of it into the session's shared
 * balloon map, instead of painting it locally. show converts the Swing content into a
 * behavior-control model and works out where the client should place it: on editor text, on a
 * gutter line or at a generic point. It then stores the model under an integer id that belongs to
 * this instance. The balloon can close from the local API, from the model's hideWithResult signal
 * or from its map entry being removed, and every one of these routes ends in hideAndDispose. Popup
 * listeners hear about the balloon before it shows and when it closes, and the application message
 * bus is told of each show.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.textControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * An instance shows at most once: isShown and a lifetime nested in the session's popup host guard
 * it. Every subscription made in show is bound to that lifetime, so ending the lifetime detaches
 * them all.
 */
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {
  companion object {
    // Log messages are stored encrypted and decrypted on first use
    private val CHUNK_MASKS = intArrayOf(118, 99, 95, 87, 50, 11, 125)
    /**
     * Indexed by the low byte of a stored string's first character in decryptString; its 256
     * entries cover every byte value, so that lookup stays in range.
     */
    private val CHAR_SHIFTS = intArrayOf(
      55, 34, 0, 241, 223, 47, 107, 120, 18, 131,
      140, 217, 203, 57, 11, 168, 117, 35, 122, 96,
      82, 111, 204, 228, 138, 6, 219, 115, 185, 170,
      196, 180, 30, 38, 174, 233, 237, 150, 146, 132,
      116, 56, 88, 250, 163, 25, 28, 81, 33, 235,
      128, 200, 23, 240, 137, 42, 54, 4, 246, 206,
      169, 207, 147, 123, 225, 255, 195, 32, 243, 226,
      208, 154, 248, 149, 158, 126, 7, 108, 153, 99,
      249, 184, 125, 106, 134, 234, 214, 187, 41, 62,
      60, 52, 236, 19, 74, 181, 192, 178, 89, 229,
      90, 209, 50, 216, 244, 85, 166, 155, 165, 1,
      24, 179, 105, 91, 162, 198, 242, 93, 21, 66,
      22, 173, 172, 191, 232, 254, 245, 227, 87, 39,
      37, 70, 194, 59, 31, 157, 64, 68, 142, 175,
      16, 113, 78, 215, 72, 49, 222, 193, 65, 121,
      97, 144, 189, 95, 67, 151, 135, 15, 177, 176,
      48, 183, 152, 110, 199, 26, 218, 45, 186, 61,
      77, 46, 14, 252, 212, 75, 63, 161, 51, 253,
      119, 167, 205, 160, 112, 145, 202, 210, 190, 118,
      44, 58, 230, 251, 20, 136, 73, 239, 231, 2,
      139, 109, 53, 71, 220, 129, 100, 92, 83, 29,
      148, 36, 156, 159, 86, 224, 114, 141, 79, 76,
      102, 211, 17, 247, 133, 69, 143, 164, 27, 40,
      98, 171, 130, 3, 10, 124, 9, 127, 221, 84,
      8, 94, 12, 104, 80, 43, 213, 101, 103, 238,
      197, 182, 5, 13, 201, 188
    )
    /**
     * Filled once when the companion object initializes; slots that no chunk fills stay null.
     */
    private val encryptedStrings: Array<String?> = readStringTable()
    /**
     * Caches each result by its table slot, so a slot's characters are transformed only once.
     */
    private val decryptedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(RdBalloon::class.java)
    /**
     * Shared by all instances so each balloon gets its own key in the session map; incrementAndGet
     * makes the first id 1.
     */
    private val idCounter = AtomicInteger()

    /**
     * Splits each packed segment into consecutive chunks. Each chunk is read at the current
     * length, and each of its characters is xored with the segment key combined with a mask chosen
     * by position. The chunk is then interned and stored in the next slot, and the character just
     * after it gives the next chunk's length.
     */
    private fun readStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(31)
      var count = 0
      // Each packed segment gives the length of its first chunk and its xor key
      for ((packed, firstLength, key) in listOf(Triple("", 7, 79), Triple("", 28, 5))) {
        if (packed.isEmpty()) continue
        var start = 0
        var length = firstLength
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          }
          // count carries over between segments, so the second segment's chunks fill the slots
          // after the first segment's.
          table[count++] = String(chars).intern()
          start += length
          // Stops once the read position reaches the segment end; otherwise the length character
          // is skipped by the increment that follows.
          if (start >= packed.length) break
          length = packed[start].code
          start++
        }
      }
      return table
    }

    /**
     * Maps indexKey and sharedKey to a slot and returns the cached string if there is one.
     * Otherwise it seeds two byte keys from the low and second bytes of charKey xor sharedKey,
     * each minus a shift chosen by the chunk's first character. Even positions use one key and odd
     * positions the other. A slot holding no chunk yields an empty string that is not cached.
     */
    private fun decryptString(indexKey: Int, charKey: Int, sharedKey: Int): String {
      val index = (indexKey xor sharedKey xor 0x1a1a) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings.getOrNull(index)?.toCharArray() ?: return ""
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = charKey xor sharedKey
      var evenKey = (mixed and 0xff) - shift
      // Wraps a negative difference back into byte range; for example a low byte of 10 with a
      // shift of 30 gives -20, which becomes 236.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by 3 within a byte, then xors it with the character just
          // produced; for example a key of 0x01 rotates to 0x20 before the xor.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning plus caching means repeated calls for the same slot return the same instance.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }

  /**
   * The map this balloon publishes its model into under balloonRdMapId and watches for removals.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested in the popup host's lifetime, so it ends no later than the host. Terminating it in
   * hideAndDispose cancels every advise made in show and makes isDisposed true.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime = lifetimeDefinition.lifetime

  private val balloonRdMapId: Int = idCounter.incrementAndGet()
  /**
   * Set only once show gets past its checks; until then both revalidate overloads do nothing.
   */
  private var balloonBeModel: BeBalloon? = null

  /**
   * Copy-on-write, so listeners can be added while the fire methods iterate, and a listener added
   * twice is notified once.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet()
  private var myOnClickListener: ActionListener? = null

  /**
   * Set when show gets past its checks and cleared by hideAndDispose; wasFadedIn reports it.
   */
  private var isShown = false
  /**
   * Kept so hideAndDispose removes the content from the same container instance it was added to.
   */
  private var showingContainer: ShowingContainer? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    // Wraps the fixed point in a static tracker so every show overload ends in the tracker form.
    show(PositionTracker.Static(target), preferredPosition)
  }

  override fun show(pane: JLayeredPane?) {
    // pane must be non-null; the balloon is anchored at the pane's top-left corner, positioned
    // above.
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    // Anchors at the component's midpoint; for example a 200x100 component gives the point (100,
    // 50).
    val size = component!!.size

    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val stringKey = 96299261349992L.toInt()
    logger.trace(decryptString(1799591100 + 13748, 1799591100 + 4309, stringKey))

    // Fake balloons are not shown
    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decryptString(1799591100 + 13749, -1799591100 - 13786, stringKey))
      return
    }

    // Notification balloons are not shown here
    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decryptString(1799591100 + 13754, -1799591100 - 21206, stringKey))
      return
    }

    // A second show on a balloon that is already shown does nothing.
    if (isShown) {
      logger.trace(decryptString(1799591100 + 13755, 1799591100 + 8354, stringKey))
      return
    }

    val invokerComponent = tracker?.component
    // Only an invoker that is known to be invisible blocks showing; a null tracker or component
    // passes this check.
    if (invokerComponent?.isVisible == false) {
      logger.trace(decryptString(1799591100 + 13752, 1799591100 - 4685, stringKey))
      return
    }

    // Listeners hear beforeShown before any state changes, and isShown is set before the model is
    // built.
    fireBeforeShown()
    isShown = true

    // With no tracker component, project is null and the showing container is looked up with null.
    val project = tracker?.component?.let {
      DataManager.getInstance().getDataContext(it).project
    }
    showingContainer = ShowingContainer.getInstance(project)
    showingContainer?.add(settings.content)

    // Converts the Swing content into a model bound to this balloon's lifetime, using the popup
    // conversion context.
    val control = BeBehaviorControl(
      settings.content.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime)
    )

    val balloon = BeBalloon(control, settings.toBeModel())
    // Placement is resolved before the model goes into the map; if enrichContext returns early,
    // the context is left unset.
    enrichContext(balloon, tracker, preferredPosition)
    balloonBeModel = balloon

    // The model's hide signal closes the balloon with the given result; the subscription ends with
    // the lifetime.
    balloon.hideWithResult.advise(lifetime) {
      logger.trace { decryptString(-1002947640 - 14066, -1002947640 - 8337, 133224587599579L.toInt()) + it }
      hideAndDispose(it)
    }

    // Watches the whole shared map. Only removal of this balloon's own key closes it, with result
    // false; changes to any other key are only traced.
    beBalloons.adviseAddRemove(lifetime) { operation, key, _ ->
      val lambdaKey = 118589668865975L.toInt()
      logger.trace {
        decryptString(1326821610 + 31949, 1326867857, lambdaKey) + operation +
        decryptString(1326821610 + 31948, 1326866379, lambdaKey) + key
      }
      if (key == balloonRdMapId && operation == AddRemove.Remove) {
        logger.trace { decryptString(1326821610 + 31943, 1326856830, lambdaKey) + key }
        hideAndDispose(false)
      } else {
        logger.trace(decryptString(1326821610 + 31942, -1326821610 - 26178, lambdaKey))
      }
    }

    logger.trace {
      decryptString(1799591100 + 13758, -1799591100 - 17092, stringKey) + balloonRdMapId +
      decryptString(1799591100 + 13759, -1799591100 - 19497, stringKey)
    }
    // Published only after both subscriptions exist, so a removal of this key is observed however
    // soon it follows.
    beBalloons[balloonRdMapId] = balloon
    balloon.updateLayout.fire()

    // Application-wide listeners are notified on the message bus only after the model is
    // published.
    balloonListener.balloonShown(this)
  }

  /**
   * Looked up from the application message bus on each use rather than cached.
   */
  private val balloonListener: BalloonListener
    get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  /**
   * Resolves the client placement from the tracker's current location. Editor text gives an editor
   * or anchor context, a gutter gives a gutter-line context, and anything else gets a generic
   * point context. A missing location, text control id, EditorImpl or synchronizer leaves the
   * context unset.
   */
  private fun enrichContext(beBalloon: BeBalloon, tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val relative = tracker?.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)
    // For a static tracker, the component comes from the relative point's original component.
    val originalComponent = if (tracker is PositionTracker.Static) {
      relative.originalComponent
    }
    else tracker.component

    when (originalComponent) {
      is EditorComponentImpl -> {
        // Use the point's context directly when it already resolves to an editor
        val clientRelative = BeBackendContextProvider.getPointContext(session, relative, null)
        if (clientRelative is BePopupPositionEditorContext) {
          beBalloon.context.set(clientRelative)
        }
        else {
          val editor = originalComponent.editor
          // Without a text control id, no context is set.
          val id = editor.textControlId ?: return

          // Anchor to the editor's popup position if one is set, otherwise to the editor itself
          val clientContext = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)?.let {
            val logicalPosition = editor.visualToLogicalPosition(it)
            val rdAnchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)
            BePopupPositionEditorAnchorContext(rdAnchor, id, position)
          }
          ?: BePopupPositionEditorContext(id, position)


          beBalloon.context.set(clientContext)
        }
      }
      is EditorGutterComponentEx -> {
        val editor = originalComponent.editor
        if (editor !is EditorImpl) {
          return
        }

        val sync = BackendEditorHost.getSynchronizer(editor) ?: return

        val id = sync.textControlId ?: return
        // Only the line under the point is used for the gutter; the column is sent as 0.
        val line = editor.xyToLogicalPosition(relative.originalPoint).line
        beBalloon.context.set(BePopupPositionEditorGutterContext(line, 0, id, position))
      }
      else -> {
        // If no context can be found for the point, the balloon's context stays unset.
        BeBackendContextProvider.getPointContext(session, relative, position = position)?.let { beBalloon.context.set(it) }
      }
    }
  }

  /**
   * Always reports zero size; no bounds are kept here, and setBounds ignores its argument.
   */
  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun setBounds(bounds: Rectangle?) {
  }

  /**
   * Add listener for handling balloon events.
   */
  override fun addListener(listener: JBPopupListener) {
    myPopupListeners.add(listener)
  }

  /**
   * Each listener gets its own event object.
   */
  private fun fireBeforeShown() {
    for (listener in myPopupListeners) {
      listener.beforeShown(LightweightWindowEvent(this))
    }
  }

  private fun fireOnClosed(isOk: Boolean) {
    for (listener in myPopupListeners) {
      listener.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  /**
   * Closes with result false, the same as dispose.
   */
  override fun hide() {
    logger.trace(decryptString(-1654006708, 1653972330 + 30398, 20403735610971L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val stringKey = 15382009587621L.toInt()
    logger.trace(
      decryptString(1731696840 + 9449, 1731696840 + 5477, stringKey) + ok +
      decryptString(1731696840 + 9448, 1731696840 - 3622, stringKey)
    )
    hideAndDispose(ok)
  }

  /**
   * The single closing path, which does nothing after the first call because the lifetime check
   * returns early. The lifetime is terminated before listeners hear onClosed and before the map
   * entry is removed. Because of this order, the removal below no longer reaches the map
   * subscription made in show.
   */
  private fun hideAndDispose(isOk: Boolean) {
    val stringKey = 43908482712993L.toInt()
    logger.trace(decryptString(1032045180 + 7471, 1032045180 + 10768, stringKey) + isOk)
    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decryptString(1032045180 + 7470, -1032045180 - 4364, stringKey))
      return
    }
    logger.trace(decryptString(1032045180 + 7469, -1032045180 - 8900, stringKey))
    isShown = false
    showingContainer?.remove(settings.content)
    logger.trace(decryptString(1032045180 + 7468, 1032045180 + 8413, stringKey))
    lifetimeDefinition.terminate()
    fireOnClosed(isOk)
    logger.trace(
      decryptString(1032045180 + 7475, -1032045180 + 11394, stringKey) + balloonRdMapId +
      decryptString(1032045180 + 7474, -1032045180 + 9645, stringKey)
    )
    beBalloons.remove(balloonRdMapId)
    // Disposer calls back into dispose, which comes back here and stops at the lifetime check.
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(enabled: Boolean) {
  }

  override fun wasFadedIn(): Boolean {
    return isShown
  }

  /**
   * Fading is not tracked separately; this and isDisposed both follow the lifetime.
   */
  override fun wasFadedOut(): Boolean {
    return !lifetime.isAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  /**
   * Only stores the title in settings, which show converts into the model.
   */
  override fun setTitle(title: String?) {
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  /**
   * Both overloads only ask the published model for a new layout pass; the tracker argument is
   * unused, and nothing happens before show.
   */
  override fun revalidate() {
    balloonBeModel?.updateLayout?.fire()
  }

  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire()
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }
}
