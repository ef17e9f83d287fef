/*
 * Builds a remote popup-menu model of the Alt+Enter intention list for one client session and
 * editor, and answers its execute, preview and submenu-expand requests. createModel turns each
 * cached intention into an RdPopupMenuModelItem, taking ids from idCounter and recording them in
 * itemsById and actionsById; every later request reads its action from those two maps. The execute
 * and preview handlers look the action up by id and stop early when the lifetime, project or
 * editor is gone. They then run the action, or compute its preview, inside a read action that
 * waits for committed documents. Expanding a submenu converts the top-level item's option actions
 * on demand and registers more ids in the same maps.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper

import javax.swing.Icon

/**
 * The id maps only grow: the shown code never clears them, so ids from the top-level list and from
 * any expanded submenu stay resolvable for as long as this instance is used.
 */
internal class AltEnterMenu(
  private val session: ClientProjectSession,
  private val editor: Editor,
) {

  /**
   * isPrepared is set to true only after the items and all three request handlers are in place;
   * executeItem and previewItem run as suspending handlers with the client id preserved.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true)
    model.items.set(RdPopupMenuModelItems(convertItems(cachedIntentions, session), 0, 0))

    model.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
    model.previewItem.setSuspendPreserveClientId { lt, id -> previewItem(lt, id) }
    // The block runs for each non-null expand request while lifetime is alive; it converts
    // optionActions again, so the submenu gets fresh ids distinct from those already embedded in
    // the parent item's submenuItems.
    model.expandSubmenu.viewNotNull(lifetime) { _, expandRequest ->
      val expandedItem = expandRequest.expandedItem

      // Only top-level items are stored in itemsById, so an unknown id, or the id of a submenu
      // entry, is logged and the request gets no submenu.
      val item = itemsById[expandedItem]
      if (item == null) {
        LOG.debug(decodeString(924960990 - 143, -924960990 - 8663, 63459066755393L.toInt()) + expandedItem)
        return@viewNotNull
      }
      LOG.debug(decodeString(924960990 - 141, 924960990 + 8408, 63459066755393L.toInt()) + expandedItem)

      val submenuModel = RdPopupSubmenuModel(null, true, true)
      submenuModel.items.set(RdPopupMenuModelItems(convertItems(item.optionActions, session), 0, 0))
      // Submenu entries run through the same executeItem, which resolves them through actionsById;
      // no preview handler is attached to the submenu.
      submenuModel.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
      submenuModel.isPrepared.set(true)

      expandRequest.submenu.set(submenuModel)
    }
    
    model.isPrepared.set(true)
    return model
  }

  /**
   * Maps top-level ids to their cached entries, which supply optionActions on expand and fixOffset
   * on preview.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Maps every issued id, top-level or submenu, to the action that executeItem and previewItem
   * run.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  /**
   * A controller session accepts every action, while other sessions drop RunInspectionIntention;
   * both convertItems overloads apply this filter.
   */
  private fun IntentionAction.isSupported(projectSession: ClientProjectSession): Boolean {
    if (projectSession.isController) {
      return true
    }
    return this !is RunInspectionIntention
  }

  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> =
    cachedIntentions.allActions.filter { it.action.isSupported(session) }.map {
      convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session)
    }

  /**
   * Lists are checked in this order and the first match wins, e.g. an action found in both
   * errorFixes and intentions becomes ErrorFix.
   */
  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind = when {
    cachedIntentions.errorFixes.contains(action) -> RdPopupMenuItemKind.ErrorFix
    cachedIntentions.inspectionFixes.contains(action) -> RdPopupMenuItemKind.InspectionFix
    cachedIntentions.intentions.contains(action) -> RdPopupMenuItemKind.Intention
    cachedIntentions.gutters.contains(action) -> RdPopupMenuItemKind.Gutter
    cachedIntentions.notifications.contains(action) -> RdPopupMenuItemKind.Notification
    else -> RdPopupMenuItemKind.Other
  }

  /**
   * Delegates are unwrapped first, so a wrapped PriorityAction still reports its priority; any
   * other action yields null.
   */
  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? {
    val unwrapped = IntentionActionDelegate.unwrap(intention)
    if (unwrapped !is PriorityAction) return null

    return when(unwrapped.priority) {
      PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
      PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
      PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
      PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
      PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
    }
  }

  private fun convertItem(item: IntentionActionWithTextCaching,
                          icon: Icon?,
                          kind: RdPopupMenuItemKind,
                          session: ClientProjectSession): RdPopupMenuModelItem {
    // Both maps are filled before doConvertItem runs, so the option actions it converts
    // recursively receive later ids than their parent.
    val id = idCounter.incrementAndGet()
    itemsById[id] = item

    actionsById[id] = item.action
    return doConvertItem(item.action, id, icon, item.optionActions, kind, session)
  }

  private fun doConvertItem(intention: IntentionAction,
                            itemId: Int,
                            icon: Icon?,
                            children: List<IntentionAction>,
                            kind: RdPopupMenuItemKind,
                            session: ClientProjectSession): RdPopupMenuModelItem {

    // Only a CustomizableIntentionAction supplies these display flags and tooltip; for any other
    // action the properties are null.
    val customizableIntentionActionProperties = (intention as? CustomizableIntentionAction)?.let {
      RdCustomizableIntentionActionProperties(
        it.isShowIcon,
        it.isSelectable,
        it.isShowSubmenu,
        it.tooltipText
      )
    }
    // Text and the first string form of the shortcut set become rich text, and a missing shortcut
    // set leaves null; hasSubmenu and submenuItems both come from children, so an empty list gives
    // a leaf item.
    return RdPopupMenuModelItem(
      itemId,
      icon?.toModel(),
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.getStringPresentation()?.firstOrNull()?.toRichAttributedText(),
      tryGetActionId(intention),
      null,
      null,
      false,
      isEnabled = true,
      hasSubmenu = children.isNotEmpty(),
      hasDelimiter = false,
      submenuItems = convertItems(children, session),
      kind = kind,
      priority = getPriority(intention),
      customizableIntentionActionProperties = customizableIntentionActionProperties
    )
  }

  /**
   * Only an intention that is also an AnAction can have an action id, and ActionManager returns
   * null for one that is not registered.
   */
  private fun tryGetActionId(intention: IntentionAction): String? = when (intention) {
    is AnAction -> ActionManager.getInstance().getId(intention)
    else -> null
  }

  /**
   * Option actions are converted with no children, so nesting stops one level below the top-level
   * items.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> =
    intentions.filter { it.isSupported(session) }.map {
      convertItem(it,
                  emptyList(),
                  session)
    }

  private fun convertItem(intention: IntentionAction,
                          children: List<IntentionAction>,
                          session: ClientProjectSession): RdPopupMenuModelItem {
    // The icon is read with flags 0 only when the action implements Iconable; entries made here
    // always get kind Other and never enter itemsById.
    val icon = (intention as? Iconable)?.getIcon(0)
    val id = idCounter.incrementAndGet()
    actionsById[id] = intention
    return doConvertItem(intention, id, icon, children, RdPopupMenuItemKind.Other, session)
  }



  /**
   * Returns true for an unknown id or a dead lifetime, project or editor, and false when the
   * action is unusable in dumb mode or the editor has no PSI file. Hints are hidden before the
   * liveness checks, so they close even when nothing runs.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val intention = actionsById[id] ?: return true
    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return true
    if (session.project.isDisposed) return true
    if (editor.isDisposed) return true

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) return false

    // Waiting for committed documents makes the PSI file match the current editor text before the
    // action runs.
    val psiFile = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false

    val feelLuckUiMarker = IntentionActionFeelLuckyUiMarker.createToken(intention)

    // The call is wrapped in the helper's interaction marker built from the intention, and in a
    // non-cancelable section so cancellation cannot interrupt it midway; the result of
    // chooseActionAndInvoke is returned.
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(feelLuckUiMarker) {
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, intention, intention.text)
      }
    }
  }

  /**
   * Applies the same guards as executeItem, but every failed check gives null rather than a
   * boolean.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val intention = actionsById[id] ?: return null
    HintManager.getInstance().hideAllHints()

    if (lifetime.isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null

    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) return null

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      val caching = itemsById[id]
      // Submenu entries have no itemsById record, so their fix offset falls back to -1.
      val fixOffset = caching?.fixOffset ?: -1

      val previewInfo = IntentionPreviewComputable(session.project, intention, psiFile, editor, fixOffset).call()
      val rdPreviewInfo = previewInfo.toRd()

      // When the preview info cannot be converted, its class and value are traced only if trace
      // logging is on, and null is returned.
      if (rdPreviewInfo == null && LOG.isTraceEnabled) {
        LOG.trace(decodeString(-319883928, -319887465, 127697647731815L.toInt()) + previewInfo::class.java.simpleName +
                  decodeString(-319883925, 319905290, 127697647731815L.toInt()) + previewInfo)
      }

      rdPreviewInfo
    }
  }

  private companion object {
    /**
     * Seven masks, picked by a char's position within its chunk modulo 7 and XORed with the
     * current part's key.
     */
    private val CHUNK_MASKS = intArrayOf(126, 39, 84, 95, 83, 101, 127)

    /**
     * 256 seeds picked by the low byte of an encoded string's first char; the chosen seed is
     * subtracted from both starting key bytes.
     */
    private val DECODE_SEEDS = intArrayOf(
      116, 178, 89, 28, 230, 187, 69, 253, 98, 143, 14, 144, 71, 250, 134, 204,
      251, 209, 255, 37, 218, 83, 190, 210, 2, 136, 90, 7, 52, 203, 120, 36,
      1, 21, 137, 164, 214, 59, 99, 241, 97, 220, 229, 195, 106, 123, 133, 118,
      163, 174, 86, 193, 25, 93, 105, 51, 197, 154, 156, 224, 233, 243, 184, 30,
      92, 64, 77, 128, 27, 237, 23, 176, 173, 202, 201, 62, 107, 0, 212, 63,
      223, 32, 192, 33, 167, 22, 207, 13, 9, 125, 216, 181, 100, 175, 172, 61,
      179, 219, 138, 232, 161, 199, 213, 247, 47, 191, 146, 157, 131, 88, 236, 113,
      111, 240, 11, 46, 185, 58, 80, 38, 109, 127, 215, 139, 135, 3, 82, 103,
      53, 35, 234, 180, 200, 66, 242, 78, 231, 121, 171, 74, 114, 60, 84, 104,
      206, 198, 160, 24, 159, 194, 87, 73, 225, 67, 166, 208, 235, 155, 85, 122,
      43, 119, 57, 40, 142, 165, 147, 211, 110, 170, 76, 168, 96, 151, 196, 45,
      10, 26, 182, 246, 5, 150, 132, 239, 108, 112, 81, 141, 16, 130, 228, 252,
      50, 95, 254, 39, 102, 162, 177, 158, 189, 31, 91, 221, 70, 75, 140, 34,
      248, 79, 117, 20, 244, 56, 188, 17, 19, 148, 44, 101, 124, 238, 149, 94,
      217, 152, 4, 8, 245, 15, 29, 42, 65, 6, 115, 183, 222, 12, 68, 226,
      72, 169, 249, 18, 186, 153, 55, 126, 129, 205, 54, 49, 145, 41, 227, 48
    )

    /**
     * encodedStrings holds the 19 unmasked slots made in init; decodedStrings caches decodeString
     * results for the same 19 slots.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the two length-prefixed data parts into chunks and unmasks each chunk
    init {
      // Each part's first chunk has a fixed length and key (7 and 85, then 31 and 46); later chunk
      // lengths come from the char right after the previous chunk. Each char is XORed with key xor
      // CHUNK_MASKS[i % 7] and stored in the next free slot, and lastPart lets the loop switch
      // parts only once.
      val strings = arrayOfNulls<String>(19)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var position = -1
      var key = 85
      var lastPart = false
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = data.length
        chunkLength = 31
        position = -1
        key = 46
        lastPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(19)
    }

    // Decodes the string in the slot selected by the keys and caches the result
    private fun decodeString(slotKey: Int, shiftKey: Int, classKey: Int): String {
      // The slot is the low 16 bits of slotKey xor classKey xor 0x711e; a slot holding no string
      // returns an empty result and caches nothing.
      val slot = (slotKey xor classKey xor 0x711e) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The low and high bytes of shiftKey xor classKey, each minus the seed and wrapped into
        // 0..255, start the even and odd key streams; e.g. low byte 16 with seed 40 gives 16 - 40
        // + 256 = 232.
        val seed = DECODE_SEEDS[chars[0].code and 0xff]
        val mixed = shiftKey xor classKey
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys; after each char is decoded, its key is rotated
        // right by 3 within 8 bits and XORed with that char, so each output depends on all earlier
        // chars of the same parity.
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls for the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

}
