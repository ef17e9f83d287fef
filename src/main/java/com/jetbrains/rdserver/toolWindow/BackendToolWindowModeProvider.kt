/*
 * Maps a tool window id to the ToolWindowExtractorMode the backend uses for it, and answers two
 * related queries about ids and messages. getBackendToolWindowMode tries sources in a fixed order:
 * a registry override parsed by getForcedMode, an extractor, an extension point, the factory type,
 * and last the fixed rules in getDefaultMode. Every id, registry key and message key those rules
 * compare against comes from decode. decode deciphers entries of a string table that init fills
 * once, and caches each result by slot.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.debugger.BackendDebuggerHost
import com.intellij.openapi.client.ClientProjectSession

@Suppress("UnstableApiUsage")
object BackendToolWindowModeProvider {
  // Per-position masks applied to every chunk of the string table
  private val CHUNK_MASKS = intArrayOf(97, 106, 25, 39, 88, 72, 11)

  // Substitution table indexed by the first character of an encoded string
  private val SHIFT_TABLE = intArrayOf(
    0, 213, 33, 108, 109, 212, 245, 64, 149, 55,
    24, 239, 187, 232, 146, 248, 159, 207, 230, 58,
    127, 94, 67, 233, 125, 209, 234, 178, 250, 246,
    113, 54, 134, 221, 201, 62, 203, 254, 161, 206,
    226, 215, 188, 18, 205, 252, 6, 225, 36, 26,
    231, 14, 151, 13, 140, 196, 99, 223, 59, 240,
    118, 56, 137, 139, 156, 173, 39, 181, 155, 41,
    4, 9, 229, 179, 241, 7, 168, 154, 110, 95,
    85, 68, 73, 35, 47, 89, 176, 16, 69, 92,
    157, 60, 31, 126, 40, 115, 132, 228, 143, 169,
    28, 10, 138, 79, 120, 117, 78, 12, 29, 121,
    100, 177, 222, 160, 97, 107, 93, 48, 186, 200,
    145, 202, 37, 216, 90, 197, 38, 171, 152, 218,
    247, 208, 175, 224, 51, 244, 185, 128, 253, 57,
    46, 42, 249, 147, 191, 65, 91, 34, 237, 23,
    44, 75, 87, 3, 71, 195, 101, 210, 124, 190,
    166, 106, 105, 198, 122, 136, 119, 70, 193, 141,
    238, 192, 96, 123, 153, 81, 61, 52, 49, 235,
    21, 86, 199, 217, 82, 84, 174, 131, 183, 129,
    184, 50, 142, 27, 30, 162, 133, 77, 83, 251,
    45, 1, 220, 19, 194, 25, 236, 189, 88, 76,
    66, 116, 112, 104, 98, 72, 219, 150, 43, 214,
    255, 80, 180, 22, 158, 242, 182, 163, 170, 11,
    164, 103, 74, 211, 114, 20, 2, 53, 5, 227,
    172, 204, 243, 148, 135, 167, 130, 63, 144, 102,
    32, 15, 17, 8, 111, 165
  )

  /**
   * Holds the chunks init produces after unmasking, still ciphered, indexed by the slot that
   * decode computes.
   */
  private val encodedStrings: Array<String?>
  /**
   * Per-slot cache of deciphered strings, the same size as the table, filled lazily by decode.
   */
  private val decodedStrings: Array<String?>

  init {
    // Splits the two blobs into length-prefixed chunks and unmasks each chunk
    val strings = arrayOfNulls<String>(25)
    var count = 0
    var blob = ""
    var blobLength = "".length
    // Only the first chunk's length comes from this constant; every later chunk is preceded by one
    // char holding its length.
    var chunkLength = 7
    // Starts at -1 because the loop increments offset first; that same increment later steps over
    // the length char in front of each chunk.
    var offset = -1
    var blobKey = 51
    var lastBlob = false
    while (true) {
      offset++
      if (blobLength == 0) break
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      for (position in chars.indices) {
        // Each char is XORed with the blob key combined with a mask chosen by position modulo 7,
        // so position 7 reuses CHUNK_MASKS[0].
        chars[position] = (chars[position].code xor (blobKey xor CHUNK_MASKS[position % 7])).toChar()
      }
      // Chunks are stored in order, so count is the slot number that decode later maps to.
      strings[count++] = String(chars).intern()
      offset += chunkLength
      if (offset < blobLength) {
        // Reads the next chunk's length prefix; offset++ at the top of the loop then moves past
        // it.
        chunkLength = blob[offset].code
        continue
      }
      // After the first blob, the state is reset for a second blob with its own key and first
      // chunk length, and finishing that second pass ends the loop.
      if (lastBlob) break
      blob = ""
      blobLength = "".length
      chunkLength = '1'.code
      offset = -1
      blobKey = 115
      lastBlob = true
    }
    encodedStrings = strings
    decodedStrings = arrayOfNulls(25)
  }

  fun getBackendToolWindowMode(id: String?, session: ClientProjectSession): ToolWindowExtractorMode {
    // A null id is disabled without consulting any other source.
    val mode = if (id == null) {
      ToolWindowExtractorMode.DISABLE
    }
    else getForcedMode(id) ?: run {
      val extractor = findViewModelExtractor(id, session)
      if (extractor != null) return@run extractor.mode
      val extensionPoint = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
      if (extensionPoint != null) return@run extensionPoint.mode
      if (findToolWindowFactory(id) is ViewModelToolWindowFactory) ToolWindowExtractorMode.PER_CLIENT
      else getDefaultMode(id, session)
    }
    // A controller session never receives a mode marked unsupported; DISABLE replaces it.
    return if (session.isController && mode.isUnsupported) ToolWindowExtractorMode.DISABLE else mode
  }

  /**
   * The first checks apply to every session. The rest depend on whether the application session is
   * the controller: unmatched ids fall back to PROJECTOR_STEALING on a controller and to
   * UNSUPPORTED otherwise.
   */
  private fun getDefaultMode(id: String, session: ClientProjectSession): ToolWindowExtractorMode {
    val seed = 38767647818629L
    when {
      // Each decode call derives its slot and key from constant arithmetic. Converting a negative
      // Int to Char wraps it into 0..65535 before .code reads it back.
      decode(1272951840 + (-2013).toChar().code, -1273082910 - -(-10317).toChar().code, seed.toInt()) == id ||
      decode(1272951840 + (-2016).toChar().code, 1273082910 - (-4738).toChar().code, seed.toInt()) == id ||
      decode(1272951840 + (-2015).toChar().code, 1273082910 - (-16688).toChar().code, seed.toInt()) == id ||
      decode(1272951840 + (-2010).toChar().code, -1273082910 - -(-16181).toChar().code, seed.toInt()) == id -> return ToolWindowExtractorMode.MIRROR
      decode(1272951840 + (-2009).toChar().code, 1273082910 - (-6563).toChar().code, seed.toInt()) == id -> return ToolWindowExtractorMode.FALLBACK
      decode(1272951840 + (-2012).toChar().code, -1272951840 + -(-1917).toChar().code, seed.toInt()) == id -> return ToolWindowExtractorMode.DISABLE
    }
    val appSession = session.appSession
    return if (appSession.isController) when {
      decode(1272951840 + (-2011).toChar().code, 1273082910 - (-8240).toChar().code, seed.toInt()) == id -> {
        // When the registry flag is on, this id is instanced by the projector; when it is off, it
        // gets PER_CLIENT.
        if (Registry.`is`(decode(1272951840 + (-2006).toChar().code, 1273082910 - (-6779).toChar().code, seed.toInt()))) {
          ToolWindowExtractorMode.PROJECTOR_INSTANCING
        }
        else {
          ToolWindowExtractorMode.PER_CLIENT
        }
      }
      // MIRROR only when the flag is off; with the flag on, the condition fails and the later
      // branches decide.
      decode(1272951840 + (-2005).toChar().code, -1273082910 - -(-12708).toChar().code, seed.toInt()) == id &&
      !Registry.`is`(decode(1272951840 + (-2008).toChar().code, 1273082910 - (-1668).toChar().code, seed.toInt())) -> ToolWindowExtractorMode.MIRROR
      // FALLBACK only when the lux debugger is not used; otherwise the later branches decide.
      decode(1272951840 + (-2007).toChar().code, -1273082910 - -(-15608).toChar().code, seed.toInt()) == id &&
      !BackendDebuggerHost.useLuxDebugger(appSession) -> ToolWindowExtractorMode.FALLBACK
      decode(1272951840 + (-2002).toChar().code, -1273082910 - -(-17518).toChar().code, seed.toInt()) == id -> {
        if (Registry.`is`(decode(1272951840 + (-2001).toChar().code, 1272951840 + (-2861).toChar().code, seed.toInt()))) {
          ToolWindowExtractorMode.PROJECTOR_INSTANCING
        }
        else {
          ToolWindowExtractorMode.FALLBACK
        }
      }
      else -> ToolWindowExtractorMode.PROJECTOR_STEALING
    }
    else when {
      // MIRROR only when the flag is on; otherwise evaluation continues and can end at
      // UNSUPPORTED.
      decode(1272951840 + (-2004).toChar().code, 1273082910 - (-10783).toChar().code, seed.toInt()) == id &&
      Registry.`is`(decode(1272951840 + (-2003).toChar().code, -1273082910 - -(-15250).toChar().code, seed.toInt())) -> ToolWindowExtractorMode.MIRROR
      decode(1272951840 + (-1998).toChar().code, -1272951840 + -(-4993).toChar().code, seed.toInt()) == id -> ToolWindowExtractorMode.MIRROR
      decode(1272951840 + (-1997).toChar().code, -1273082910 - -(-10828).toChar().code, seed.toInt()) == id ||
      decode(1272951840 + (-2000).toChar().code, -1272951840 + -(-5828).toChar().code, seed.toInt()) == id -> ToolWindowExtractorMode.PER_CLIENT
      else -> ToolWindowExtractorMode.UNSUPPORTED
    }
  }

  /**
   * Warning: it just differentiates them by name
   */
  fun isSafeToolWindow(id: String): Boolean {
    val seed = 61500170963534L
    // True only for an exact, case-sensitive match with one of two table entries.
    return decode(534241320 + 17776, -534241320 - 30587, seed.toInt()) == id ||
           decode(534241320 + 17781, -534241320 - 13543, seed.toInt()) == id
  }

  /**
   * Use registry value to override tool window extractor behaviour
   * format: id1=MODE1;id2=MODE2
   * Invalid entries are ignored and parsing continues.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val seed = 116154423664684L
    val mode = Registry.stringValue(decode(1328132310 - 24792, -1328132310 - -(-21761).toChar().code, seed.toInt()))
    // An empty setting means no override.
    if (mode.isEmpty()) {
      return null
    }
    // Example "a=MIRROR;b=X": id "a" returns MIRROR, while id "b" logs the
    // IllegalArgumentException from valueOf and, with no later entry for "b", returns null.
    for (entry in mode.split(';')) {
      // The limit of 2 keeps any further '=' inside the value; entries without '=' are skipped.
      val parts = entry.split('=', limit = 2)
      if (parts.size != 2) continue
      val name = parts[0].trim()
      val value = parts[1].trim()
      if (id != name) continue
      try {
        // valueOf is case-sensitive and needs the exact enum constant name; if one id has several
        // entries, the first valid one wins.
        return ToolWindowExtractorMode.valueOf(value)
      } catch(e: IllegalArgumentException) {
        Logger.getInstance(BackendToolWindowModeProvider::class.java).warn(e)
      }
    }
    return null
  }

  fun getSupportedToolWindowsList(): String {
    val seed = 26892891029681L
    // CLion and AppCode get a different message key from other products.
    return if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      SplitBackendBundle.message(decode(2100789960 + 11417, 2100789960 + 24090, seed.toInt()))
    }
    else SplitBackendBundle.message(decode(2100789960 + 11430, 2100789960 + 5688, seed.toInt()))
  }

  // Decodes and caches an entry of the string table
  private fun decode(slotKey: Int, cipherKey: Int, seed: Int): String {
    // The two keys and the seed are XORed and masked to 16 bits to pick the slot.
    val slot = (slotKey xor seed xor 0x2fc7) and 0xffff
    if (decodedStrings[slot] == null) {
      // getOrNull yields "" when the slot has no encoded chunk, and that result is not cached.
      val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
      // The low byte of the first char picks a shift from SHIFT_TABLE.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = cipherKey xor seed
      // The low byte of mixed, minus the shift, starts the key for even positions, and the second
      // byte starts the key for odd positions; both wrap into 0..255, so a low byte of 10 with a
      // shift of 40 gives -30, then 226.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // After each char, its key is rotated right by 3 within 8 bits and XORed with the char
          // just deciphered, so each output depends on all earlier chars of the same parity.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot skip deciphering.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }

}
