/*
 * Converts a new-item popup panel into a backend UI model by walking its Swing children,
 * converting each one to Be models, and picking the first text box and the first tree grid among
 * the results. The text box gets an inner-border validation style and an Enter shortcut that fires
 * the panel's apply action. When the tree has more than one top-level item and a text box exists,
 * arrow keys in the text box move the tree selection with wraparound, a double-click on the tree
 * also applies, and both are stacked in a vertical grid. Otherwise the result is the text box
 * alone, the tree alone, or a fallback label whose message key comes from the companion's lazily
 * decoded string table.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

/**
 * Implements RdConverter for this panel type; each convert call builds a fresh model and passes
 * the given lifetime to every shortcut and double-click registration it makes.
 */
class NewItemSimplePopupPanelConverter: RdConverter<NewItemSimplePopupPanel> {
  override fun convert(
    component: NewItemSimplePopupPanel,
    trackOptions: TrackOptions,
    lifetime: Lifetime,
  ): BeControl {

    // Converts every Swing child of the panel and collects all resulting Be models
    val descendants = TreeTraverse.descendantsDfs(component) { it.components.mapNotNull { child -> child as? JComponent }.asSequence() }
      .map { it.toBeModel(trackOptions, lifetime).descendants() }
      .flatten()
    // descendants is a lazy sequence, so this filter and the tree filter below each walk the Swing
    // tree and call toBeModel again; firstOrNull stops at the first match in depth-first order,
    // and any later text boxes are ignored.
    val beTextBox = descendants.filterIsInstance(BeTextBox::class.java).firstOrNull()

    // validationStyle is nullable, so the style is only set when the text box exposes that
    // property.
    beTextBox?.let {
      it.validationStyle?.set(ValidationStyle.InnerBorder)
    }

    // Null when no text box was found; otherwise the wrapped text box, whose Enter handler calls
    // applyAction with a null argument.
    val btComponent = beTextBox?.let { textBox ->
      textBox
        .withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) { component.applyAction.consume(null) }
    }

    // The layout depends on how many children the tree's fakeRoot has; with no tree grid at all,
    // the elvis below falls back to btComponent.
    val beTreeComponent: BeControl? = descendants.filterIsInstance(BeTreeGrid::class.java).firstOrNull()?.let { beTree ->
      when {
        // With zero or one top-level item the tree is dropped; if btComponent is also null, the
        // result stays null and the label fallback is used.
        beTree.fakeRoot.children.isEmpty() -> btComponent
        beTree.fakeRoot.children.size == 1 -> btComponent
        // A non-local return that leaves convert itself, so a tree without a text box skips the
        // label fallback entirely.
        btComponent == null -> return beTree

        else -> {
          // Lets the tree follow selection changes made through the arrow-key handlers below.
          beTree.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
          // Taken once at conversion time and kept as a list, so the handlers only ever see the
          // lines that existed when convert ran.
          val treeLines = beTree.descendantsOfType(BeTreeGridLine::class.java).toList()

          // Arrow keys in the text box move the selection through the list, wrapping around at both ends
          btComponent
            .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
              // With no selected line the key press does nothing.
              val selectedItemIndex = treeLines.indexOfFirst { it.isSelected.value }

              when {
                selectedItemIndex < 0 -> return@withCustomShortcut

                // Up from the first line wraps to the last: with three lines, index 0 is
                // deselected and index 2 is selected.
                selectedItemIndex == 0 -> {
                  treeLines[selectedItemIndex].isSelected.value = false

                  treeLines[treeLines.size - 1].isSelected.value = true
                }

                else -> {
                  // Deselecting before selecting keeps a single selected line; with three lines,
                  // index 2 moves to 1.
                  treeLines[selectedItemIndex].isSelected.value = false

                  treeLines[selectedItemIndex - 1].isSelected.value = true
                }
              }
            }
            .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
              // Searched again on each key press, because the selection may have changed through
              // the mouse or other keys.
              val selectedItemIndex = treeLines.indexOfFirst { it.isSelected.value }

              when {
                selectedItemIndex < 0 -> return@withCustomShortcut

                // Down from the last line wraps to the first: with three lines, index 2 is
                // deselected and index 0 is selected.
                selectedItemIndex == treeLines.size - 1 -> {
                  treeLines[selectedItemIndex].isSelected.value = false

                  treeLines[0].isSelected.value = true
                }

                else -> {
                  // Otherwise the selection moves one line down, for example from index 0 to 1.
                  treeLines[selectedItemIndex].isSelected.value = false

                  treeLines[selectedItemIndex + 1].isSelected.value = true
                }
              }
            }

          // A double-click on the tree triggers the same apply action as Enter in the text box.
          val listBehaviorWrapper = beTree.withDoubleClick(lifetime) { component.applyAction.consume(null) }

          // Text box above the list; returned straight from convert, bypassing the elvis below.
          return verticalGrid {
            row { btComponent }
            row { listBehaviorWrapper }
          }
        }
      }
    } ?: btComponent

    // Used only when neither a text box nor a tree component came out of the branches above.
    return beTreeComponent
      ?: label(SplitBackendBundle.message(decryptString(-1834324650 - 30200, 1834324650 + (-31782).toChar().code, 91892659653289L.toInt())))
  }

  /**
   * Two parallel 11-slot arrays: the first is filled once in init, and the second is a cache that
   * decryptString fills on demand.
   */
  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Reads each blob as a series of chunks, where the character after each chunk gives the next
     * chunk's length; every chunk is XORed and stored in the next free slot, then the loop
     * switches to a second blob with its own key and first chunk length.
     */
    init {
      val strings = arrayOfNulls<String>(11)
      var count = 0
      var blob = ""
      var blobLength = "".length
      var chunkLength = 9
      var position = -1
      var key = 115
      var secondBlob = false
      while (true) {
        // Stops as soon as the current blob is empty, leaving any unfilled slots null.
        if (blob.isEmpty()) break
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The per-character mask cycles with period 7 over the index and is combined with the
          // current blob key.
          val mask = when (index % 7) {
            0 -> 66
            1 -> 16
            2 -> 54
            3 -> 37
            4 -> 16
            5 -> 87
            else -> 124
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        // Skips past the chunk; if more of the blob remains, the character there becomes the next
        // chunk length and position is advanced again at the top of the loop.
        position += chunkLength
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // After the second blob is finished the table is complete; after the first, all reading
        // state is reset for the second blob.
        if (secondBlob) {
          break
        }
        blob = ""
        blobLength = "".length
        chunkLength = 2
        position = -1
        key = 69
        secondBlob = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Decodes a string from the encrypted table once and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Folds the three arguments into a 16-bit slot index.
      val slot = (index xor key xor 0xfffffdf3.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        // A null table entry returns an empty string without caching it, so a later call retries.
        val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The starting offset comes from a fixed byte-to-byte table indexed by the low byte of the
        // first stored character.
        val offset = when (chars[0].code and 0xff) {
          0 -> 207
          1 -> 76
          2 -> 128
          3 -> 66
          4 -> 109
          5 -> 99
          6 -> 178
          7 -> 74
          8 -> 184
          9 -> 119
          10 -> 7
          11 -> 137
          12 -> 243
          13 -> 5
          14 -> 254
          15 -> 235
          16 -> 88
          17 -> 196
          18 -> 123
          19 -> 183
          20 -> 176
          21 -> 171
          22 -> 113
          23 -> 197
          24 -> 47
          25 -> 230
          26 -> 27
          27 -> 218
          28 -> 9
          29 -> 45
          30 -> 122
          31 -> 63
          32 -> 34
          33 -> 159
          34 -> 20
          35 -> 129
          36 -> 67
          37 -> 117
          38 -> 30
          39 -> 180
          40 -> 98
          41 -> 130
          42 -> 193
          43 -> 103
          44 -> 96
          45 -> 162
          46 -> 190
          47 -> 134
          48 -> 95
          49 -> 3
          50 -> 215
          51 -> 239
          52 -> 101
          53 -> 11
          54 -> 93
          55 -> 139
          56 -> 39
          57 -> 181
          58 -> 28
          59 -> 223
          60 -> 140
          61 -> 175
          62 -> 51
          63 -> 233
          64 -> 253
          65 -> 72
          66 -> 80
          67 -> 173
          68 -> 202
          69 -> 141
          70 -> 148
          71 -> 82
          72 -> 6
          73 -> 102
          74 -> 216
          75 -> 83
          76 -> 145
          77 -> 167
          78 -> 225
          79 -> 84
          80 -> 199
          81 -> 81
          82 -> 40
          83 -> 240
          84 -> 94
          85 -> 136
          86 -> 219
          87 -> 14
          88 -> 234
          89 -> 156
          90 -> 194
          91 -> 135
          92 -> 154
          93 -> 132
          94 -> 147
          95 -> 248
          96 -> 46
          97 -> 150
          98 -> 217
          99 -> 121
          100 -> 43
          101 -> 153
          102 -> 205
          103 -> 232
          104 -> 133
          105 -> 36
          106 -> 177
          107 -> 33
          108 -> 87
          109 -> 54
          110 -> 59
          111 -> 78
          112 -> 110
          113 -> 116
          114 -> 100
          115 -> 208
          116 -> 15
          117 -> 155
          118 -> 35
          119 -> 226
          120 -> 89
          121 -> 151
          122 -> 62
          123 -> 58
          124 -> 112
          125 -> 91
          126 -> 61
          127 -> 227
          128 -> 213
          129 -> 146
          130 -> 188
          131 -> 164
          132 -> 250
          133 -> 191
          134 -> 244
          135 -> 174
          136 -> 246
          137 -> 22
          138 -> 210
          139 -> 142
          140 -> 19
          141 -> 32
          142 -> 29
          143 -> 120
          144 -> 24
          145 -> 114
          146 -> 85
          147 -> 18
          148 -> 187
          149 -> 44
          150 -> 42
          151 -> 105
          152 -> 189
          153 -> 38
          154 -> 1
          155 -> 200
          156 -> 251
          157 -> 237
          158 -> 179
          159 -> 198
          160 -> 212
          161 -> 73
          162 -> 56
          163 -> 138
          164 -> 23
          165 -> 71
          166 -> 165
          167 -> 229
          168 -> 209
          169 -> 160
          170 -> 247
          171 -> 163
          172 -> 106
          173 -> 64
          174 -> 169
          175 -> 231
          176 -> 131
          177 -> 152
          178 -> 172
          179 -> 49
          180 -> 221
          181 -> 10
          182 -> 249
          183 -> 170
          184 -> 125
          185 -> 60
          186 -> 144
          187 -> 206
          188 -> 185
          189 -> 77
          190 -> 195
          191 -> 90
          192 -> 149
          193 -> 252
          194 -> 16
          195 -> 37
          196 -> 168
          197 -> 118
          198 -> 111
          199 -> 157
          200 -> 186
          201 -> 245
          202 -> 2
          203 -> 204
          204 -> 242
          205 -> 92
          206 -> 158
          207 -> 53
          208 -> 241
          209 -> 115
          210 -> 55
          211 -> 97
          212 -> 13
          213 -> 228
          214 -> 222
          215 -> 31
          216 -> 75
          217 -> 201
          218 -> 17
          219 -> 48
          220 -> 41
          221 -> 69
          222 -> 236
          223 -> 25
          224 -> 4
          225 -> 52
          226 -> 220
          227 -> 203
          228 -> 65
          229 -> 57
          230 -> 50
          231 -> 12
          232 -> 124
          233 -> 192
          234 -> 211
          235 -> 79
          236 -> 104
          237 -> 214
          238 -> 143
          239 -> 161
          240 -> 86
          241 -> 108
          242 -> 107
          243 -> 0
          244 -> 166
          245 -> 255
          246 -> 182
          247 -> 126
          248 -> 224
          249 -> 8
          250 -> 21
          251 -> 127
          252 -> 26
          253 -> 238
          254 -> 68
          else -> 70
        }
        // The even and odd keys come from the low and second bytes of seed xor key minus offset,
        // wrapped into 0..255; for example, a low byte of 10 with an offset of 30 gives 10 - 30 =
        // -20, and adding 256 gives 236.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys; after each character the key is
        // rotated right by 3 within 8 bits and XORed with the just-decoded character, so each
        // output depends on all earlier ones at that parity, and a key of 1 becomes 32 before that
        // XOR.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached so that each slot is decoded at most once.
        decryptedStrings[slot] = String(chars).intern()
      }
      // The slot is non-null here because it was either already cached or filled just above.
      return decryptedStrings[slot]!!
    }
  }
}
