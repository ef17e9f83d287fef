// Stand-in for the host platform's protocol models (plain; see README): the client's popup menus.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdRichAttributedText
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property

enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }
enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(
  val isShowIcon: Boolean, val isSelectable: Boolean, val isShowSubmenu: Boolean, val tooltipText: String?,
)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val selectedIcon: IconModel?,
  val text: RdRichAttributedText,
  val shortcut: RdRichAttributedText?,
  val actionId: String?,
  val description: String?,
  val tooltip: String?,
  val isSelected: Boolean,
  val isEnabled: Boolean,
  val hasSubmenu: Boolean,
  val hasDelimiter: Boolean,
  val submenuItems: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableIntentionActionProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val scrollIndex: Int)

/** Where the client shows a popup. */
open class RdPopupWindowContext
class RdDefaultPopupWindowContext : RdPopupWindowContext()

/** What the client previews for an item. */
sealed class RdIntentionPreviewInfo
data class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()
data class RdIntentionPreviewDiff(val fileName: String, val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()

/** The client asks for an item's submenu, which the host sets. */
class RdPopupExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = OptProperty<RdPopupSubmenuModel>()
}

class RdPopupSubmenuModel(val title: String?, val isSpeedSearchEnabled: Boolean, val closeOnExecute: Boolean) {
  val items = OptProperty<RdPopupMenuModelItems>()
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdPopupMenuModel(
  val headerItems: List<RdPopupMenuModelItem>,
  val context: RdPopupWindowContext,
  val title: String?,
  val isSpeedSearchEnabled: Boolean,
  val closeOnExecute: Boolean,
) {
  val items = OptProperty<RdPopupMenuModelItems>()
  val executeItem = RdCall<Int, Boolean>()
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = OptProperty<RdPopupExpandSubmenuRequest>()
  val isPrepared = Property(false)
}
