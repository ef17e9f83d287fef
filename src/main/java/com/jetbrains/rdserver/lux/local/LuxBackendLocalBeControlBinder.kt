/*
 * Decides which Swing components in a Lux session are bound to a backend control model, and
 * performs that binding. accept sorts each component: components RemoteTransferUIManager calls
 * well convertible, console views, editors that pass several checks, and JCEF browser panels are
 * accepted with ACCEPT_SKIP_SUBTREE, and all others are refused. bind needs the adapter's session.
 * It converts the component with toBeModel under the given lifetime, turns off local editor
 * painting for that lifetime, and returns the model wrapped in LxLocalBeControl together with the
 * component that hosts it. The two static helpers only supply log message text.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import java.util.Optional
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

/**
 * Implements LuxBackendLocalBinder and keeps no per-instance state, so every decision depends only
 * on the component and adapter passed in.
 */
class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings = arrayOfNulls<String>(15)

    init {
      // Unpacks the string table: chunks of the source, each xor-ed with a running key
      val strings = arrayOfNulls<String>(15)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 14
      var offset = -1
      var key = 38
      var secondPass = false
      while (true) {
        if (source.isEmpty()) break
        offset++
        val chars = source.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          val roundKey = when (index % 7) {
            0 -> 50; 1 -> 104; 2 -> 105; 3 -> 23; 4 -> 96; 5 -> 126
            else -> 41
          }
          chars[index] = (chars[index].code xor (key xor roundKey)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          chunkLength = source[offset].code
          continue
        }
        if (secondPass) {
          break
        }
        source = ""
        length = source.length
        chunkLength = 2
        offset = -1
        key = 86
        secondPass = true
      }
      encodedStrings = strings
    }

    private val logger = logger<LuxBackendLocalBeControlBinder>()

    // Decodes an entry of the string table once and caches it
    private fun decodeString(key: Int, mask: Int, seed: Int): String {
      val index = (key xor seed xor 0xffffc4f5.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
        val shift = when (chars[0].code and 0xff) {
          0 -> 148; 1 -> 251; 2 -> 12; 3 -> 189; 4 -> 206; 5 -> 200; 6 -> 249; 7 -> 114
          8 -> 108; 9 -> 72; 10 -> 226; 11 -> 221; 12 -> 27; 13 -> 66; 14 -> 207; 15 -> 158
          16 -> 176; 17 -> 132; 18 -> 47; 19 -> 218; 20 -> 136; 21 -> 125; 22 -> 60; 23 -> 248
          24 -> 77; 25 -> 184; 26 -> 187; 27 -> 100; 28 -> 255; 29 -> 19; 30 -> 240; 31 -> 198
          32 -> 111; 33 -> 147; 34 -> 209; 35 -> 153; 36 -> 71; 37 -> 90; 38 -> 204; 39 -> 137
          40 -> 74; 41 -> 169; 42 -> 70; 43 -> 3; 44 -> 145; 45 -> 0; 46 -> 116; 47 -> 224
          48 -> 235; 49 -> 181; 50 -> 159; 51 -> 164; 52 -> 143; 53 -> 96; 54 -> 194; 55 -> 31
          56 -> 109; 57 -> 213; 58 -> 124; 59 -> 82; 60 -> 91; 61 -> 99; 62 -> 155; 63 -> 14
          64 -> 42; 65 -> 45; 66 -> 237; 67 -> 203; 68 -> 80; 69 -> 24; 70 -> 129; 71 -> 127
          72 -> 5; 73 -> 17; 74 -> 197; 75 -> 21; 76 -> 7; 77 -> 93; 78 -> 48; 79 -> 15
          80 -> 178; 81 -> 11; 82 -> 161; 83 -> 139; 84 -> 43; 85 -> 229; 86 -> 199; 87 -> 54
          88 -> 162; 89 -> 81; 90 -> 173; 91 -> 196; 92 -> 30; 93 -> 183; 94 -> 112; 95 -> 57
          96 -> 182; 97 -> 76; 98 -> 102; 99 -> 119; 100 -> 61; 101 -> 56; 102 -> 156; 103 -> 172
          104 -> 175; 105 -> 138; 106 -> 150; 107 -> 128; 108 -> 94; 109 -> 38; 110 -> 20; 111 -> 29
          112 -> 1; 113 -> 103; 114 -> 120; 115 -> 25; 116 -> 4; 117 -> 9; 118 -> 133; 119 -> 142
          120 -> 6; 121 -> 179; 122 -> 163; 123 -> 201; 124 -> 174; 125 -> 236; 126 -> 10; 127 -> 219
          128 -> 67; 129 -> 2; 130 -> 97; 131 -> 46; 132 -> 52; 133 -> 238; 134 -> 28; 135 -> 135
          136 -> 101; 137 -> 216; 138 -> 26; 139 -> 41; 140 -> 33; 141 -> 8; 142 -> 122; 143 -> 250
          144 -> 202; 145 -> 68; 146 -> 225; 147 -> 39; 148 -> 212; 149 -> 241; 150 -> 205; 151 -> 247
          152 -> 192; 153 -> 208; 154 -> 211; 155 -> 110; 156 -> 87; 157 -> 64; 158 -> 105; 159 -> 113
          160 -> 253; 161 -> 13; 162 -> 228; 163 -> 88; 164 -> 36; 165 -> 210; 166 -> 75; 167 -> 222
          168 -> 244; 169 -> 69; 170 -> 55; 171 -> 234; 172 -> 254; 173 -> 85; 174 -> 22; 175 -> 232
          176 -> 118; 177 -> 104; 178 -> 117; 179 -> 144; 180 -> 177; 181 -> 214; 182 -> 32; 183 -> 34
          184 -> 223; 185 -> 152; 186 -> 233; 187 -> 23; 188 -> 186; 189 -> 180; 190 -> 65; 191 -> 215
          192 -> 58; 193 -> 134; 194 -> 217; 195 -> 151; 196 -> 171; 197 -> 121; 198 -> 126; 199 -> 107
          200 -> 170; 201 -> 195; 202 -> 160; 203 -> 193; 204 -> 40; 205 -> 168; 206 -> 44; 207 -> 49
          208 -> 53; 209 -> 62; 210 -> 84; 211 -> 16; 212 -> 73; 213 -> 130; 214 -> 166; 215 -> 50
          216 -> 51; 217 -> 149; 218 -> 18; 219 -> 242; 220 -> 37; 221 -> 230; 222 -> 190; 223 -> 79
          224 -> 106; 225 -> 231; 226 -> 140; 227 -> 83; 228 -> 95; 229 -> 246; 230 -> 115; 231 -> 185
          232 -> 154; 233 -> 252; 234 -> 227; 235 -> 86; 236 -> 146; 237 -> 78; 238 -> 239; 239 -> 245
          240 -> 123; 241 -> 165; 242 -> 220; 243 -> 131; 244 -> 167; 245 -> 243; 246 -> 141; 247 -> 157
          248 -> 63; 249 -> 92; 250 -> 191; 251 -> 188; 252 -> 89; 253 -> 59; 254 -> 98
          else -> 35
        }
        val seedMask = mask xor seed
        var evenKey = (seedMask and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seedMask and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * The branches are tested top to bottom and the first match wins, so a component that
   * isWellBeControlizable accepts is taken even if it is an editor that shouldAcceptEditor would
   * refuse.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior {
    return when {
      RemoteTransferUIManager.isWellBeControlizable(component) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE

      component is ConsoleViewImpl && shouldAcceptComponent(component) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE

      component is EditorComponentImpl && shouldAcceptEditor(component, adapter) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE

      component is JBCefBrowser.MyPanel -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE

      else -> LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }
  }

  /**
   * Each branch that returns false refuses the editor, and only an editor that passes all five
   * checks is accepted.
   */
  private fun shouldAcceptEditor(component: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    val editor = component.editor
    return when {
      RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor) -> false

      component.editor.editorKind == EditorKind.DIFF -> false

      // Refuses only when the root pane's client property equals Boolean true; a null window, or a
      // window that is not a RootPaneContainer, makes this branch false and the checks go on.
      adapter.window?.takeIf { (it as? RootPaneContainer)?.rootPane
        ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true } != null -> false

      // Refuses when the window or any window up its owner chain is a modal Dialog.
      isWindowOrItsAncestorModal(adapter.window) -> false

      // Walks the parent chain from editor.component rather than from the EditorComponentImpl
      // itself, and refuses if a JScrollPane appears anywhere on that path.
      isInsideScrollPane(component.editor.component) -> false

      else -> true
    }
  }

  /**
   * Consoles are accepted unless RemoteTransferUIManager forbids converting them in Lux.
   */
  private fun shouldAcceptComponent(component: JComponent): Boolean = when {
    RemoteTransferUIManager.isBeControlizationForbiddenInLux(component) -> false
    else -> true
  }

  /**
   * True when any element that TreeTraverse.pathToRoot yields by following parent links is a
   * JScrollPane.
   */
  private fun isInsideScrollPane(component: Component): Boolean =
    TreeTraverse.pathToRoot(component) { it.parent }.any { it is JScrollPane }

  /**
   * Without a session nothing can be tracked, so the method returns null and builds no model.
   */
  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    val luxSession = adapter.session
    if (luxSession == null) {
      val seed = 92396662735099L
      // Logs an error with the adapter appended, which shows which adapter had no session.
      logger.error(decodeString(968688649, -968702922, seed.toInt()) + adapter)
      return null
    }

    // The model is built with the session and the LUX conversion context, and it is tied to the
    // given lifetime.
    val model = component.toBeModel(
      options = TrackOptions(session = luxSession, conversionContext = BeConversionContext.LUX),
      lifetime = lifetime
    )

    // Painting is suppressed after the model is built, and it is tied to the same lifetime, so
    // local painting comes back when the binding ends.
    suppressPainting(component, lifetime)

    return LuxBackendLocalBinder.BindingInfo(
      model = LxLocalBeControl(model),
      hostComponent = getHostComponent(component)
    )
  }

  /**
   * The when branches are tested in order, so a component that matches both LanguageConsoleImpl
   * and ConsoleViewImpl takes the branch that suppresses both of its editors.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when (component) {
      is EditorComponentImpl -> suppressEditorPainting(component.editor, lifetime)

      is LanguageConsoleImpl -> {
        // Both the output editor and the console input editor are cast to EditorImpl, so each must
        // be an EditorImpl or the cast throws.
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }

      is ConsoleViewImpl -> suppressEditorPainting(component.editor as EditorImpl, lifetime)

      is JBCefBrowser.MyPanel -> {
        // There is no editor component here
      }

      else -> {
        // Other accepted components reach this branch, for example ones accepted through
        // isWellBeControlizable. They are still bound; only the warning with the component
        // appended is logged.
        val seed = 132781712086005L
        logger.warn(decodeString(1496831755, -1496812326, seed.toInt()) + component)
      }
    }
  }

  /**
   * bracketIfAlive runs the opening action only if the lifetime is still alive, and it runs the
   * closing action when the lifetime terminates. Each suppressPainting(true) is therefore paired
   * with a suppressPainting(false).
   */
  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    lifetime.bracketIfAlive(
      {
        editor.suppressPainting(true)
      }, {
        editor.suppressPainting(false)
      }
    )
  }

  /**
   * For an editor, the editor's scroll pane is returned as the host instead of the inner editor
   * component. Any other component is its own host.
   */
  private fun getHostComponent(component: JComponent): JComponent {
    return if (component is EditorComponentImpl) {
      component.editor.scrollPane
    }
    else {
      component
    }
  }

  /**
   * Recurses through owner links until it finds a modal Dialog or runs out of owners. For example,
   * a non-modal window owned by a modal dialog fails the first test, recurses into the dialog, and
   * returns true. A window with a null owner that is not a modal dialog returns false.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    // Optional.ofNullable turns a null owner into false, which is where the recursion stops.
    return Optional.ofNullable(window.owner).map { isWindowOrItsAncestorModal(it) }.orElse(false)
  }
}
