/*
 * Runs undo and redo on the backend when the frontend asks for it, and reports per-file stack
 * sizes back so the frontend can compare them with its own. handleFrontendRequest sends each
 * RdAbstractUndoRequest either to a flush of the current command merger or to
 * handleUndoRedoRequest. handleUndoRedoRequest resolves the file editor, performs the undo or
 * redo, and pushes one RdStackSizeItem for the editor and one per affected file into the
 * ChangeScope. A size mismatch becomes an error message for reportUndoCorruption, which logs state
 * and may clear the stacks. Two atomic flags track frontend activity per instance, while the
 * companion's inverted switch, shared by all instances, flips many of these branches.
 */
package com.jetbrains.rdserver.undo

import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdAbstractUndoRequest
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoFlushRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.undo.RdAbstractUndoManager
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.requests.RequestExecutionContext
import com.jetbrains.rdserver.vfs.bind
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.annotations.ApiStatus

/**
 * Undo manager for one project. It plugs BackendUndoSpy and a frontend-aware originator check into
 * RdAbstractUndoManager.
 */
@ApiStatus.Experimental
class BackendUndoManager(project: Project): RdAbstractUndoManager(project) {

  /**
   * State here is shared by every BackendUndoManager instance: the logger, the inverted switch and
   * the string table that decryptString reads.
   */
  companion object {
    private val LOG = Logger.getInstance(BackendUndoManager::class.java)
    /**
     * Starts true. It is read by canUseOriginator, getFileId, handleFrontendRequest,
     * handleUndoRedoRequest, reportUndoCorruption, sameStackSizes and getIndex, so changing it
     * affects all of them at once.
     */
    private var inverted = true
    /**
     * Sixteen slots filled once by the init block. Slots with no decoded chunk stay null, and
     * decryptString returns an empty string for them.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache of decryptString results, so each slot is decoded at most once.
     */
    private val decryptedStrings: Array<String?>

    // decodes the string table
    init {
      // count is the next free slot, so more than sixteen chunks would overflow the array.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 7
      // position starts at -1 because it is incremented before every read; this skips the length
      // character that precedes each chunk after the first.
      var position = -1
      var xorKey = 4
      var secondPart = false
      // Two segments are decoded in turn: the first with chunk length 7 and key 4, the second with
      // chunk length 10 and key 71. An empty segment ends the loop.
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each character is xored with xorKey xor a mask picked by its index mod 7. For example,
          // with key 4, index 8 uses the mask for 1, which is 81, giving xor 85.
          val mask = when (i % 7) {
            0 -> 42
            1 -> 81
            2 -> 68
            3 -> 50
            4 -> 107
            5 -> 7
            else -> 69
          }
          chars[i] = (chars[i].code xor (xorKey xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          // After a chunk, the character at the new position gives the length of the next chunk.
          chunkLength = data[position].code
          continue
        }
        // Reaching the end of the second segment stops decoding; reaching the end of the first
        // switches to the second.
        if (secondPart) {
          break
        }
        secondPart = true
        data = ""
        length = data.length
        chunkLength = 10
        position = -1
        xorKey = 71
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(16)
    }

    @JvmStatic
    fun isInverted(): Boolean {
      return inverted
    }

    @JvmStatic
    fun isNotInverted(): Boolean {
      return !isInverted()
    }

    /**
     * Writes the shared switch, so it changes behaviour for every instance immediately.
     */
    @JvmStatic
    fun setInverted(value: Boolean) {
      inverted = value
    }

    // decodes an entry of the string table and caches it
    private fun decryptString(index: Int, salt: Int, key: Int): String {
      val slot = (index xor key xor 0xffffcfd6.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
      // The seed comes from the low byte of the first stored character, looked up in a 256-entry
      // substitution table.
      val seed = when (chars[0].code and 0xff) {
        0 -> 177
        1 -> 127
        2 -> 33
        3 -> 190
        4 -> 8
        5 -> 226
        6 -> 99
        7 -> 154
        8 -> 87
        9 -> 78
        10 -> 246
        11 -> 134
        12 -> 68
        13 -> 74
        14 -> 71
        15 -> 126
        16 -> 249
        17 -> 182
        18 -> 230
        19 -> 229
        20 -> 18
        21 -> 54
        22 -> 40
        23 -> 103
        24 -> 171
        25 -> 187
        26 -> 59
        27 -> 65
        28 -> 203
        29 -> 32
        30 -> 251
        31 -> 169
        32 -> 45
        33 -> 128
        34 -> 141
        35 -> 97
        36 -> 102
        37 -> 181
        38 -> 248
        39 -> 198
        40 -> 34
        41 -> 225
        42 -> 26
        43 -> 16
        44 -> 191
        45 -> 228
        46 -> 253
        47 -> 155
        48 -> 117
        49 -> 115
        50 -> 109
        51 -> 231
        52 -> 21
        53 -> 19
        54 -> 158
        55 -> 222
        56 -> 118
        57 -> 23
        58 -> 243
        59 -> 192
        60 -> 186
        61 -> 96
        62 -> 64
        63 -> 37
        64 -> 176
        65 -> 0
        66 -> 240
        67 -> 31
        68 -> 49
        69 -> 106
        70 -> 56
        71 -> 153
        72 -> 160
        73 -> 218
        74 -> 220
        75 -> 139
        76 -> 195
        77 -> 38
        78 -> 232
        79 -> 28
        80 -> 44
        81 -> 138
        82 -> 92
        83 -> 82
        84 -> 46
        85 -> 254
        86 -> 123
        87 -> 42
        88 -> 47
        89 -> 174
        90 -> 72
        91 -> 166
        92 -> 66
        93 -> 114
        94 -> 237
        95 -> 175
        96 -> 108
        97 -> 163
        98 -> 234
        99 -> 180
        100 -> 105
        101 -> 17
        102 -> 91
        103 -> 69
        104 -> 185
        105 -> 79
        106 -> 62
        107 -> 95
        108 -> 15
        109 -> 140
        110 -> 11
        111 -> 3
        112 -> 122
        113 -> 179
        114 -> 10
        115 -> 88
        116 -> 67
        117 -> 80
        118 -> 214
        119 -> 173
        120 -> 227
        121 -> 161
        122 -> 7
        123 -> 241
        124 -> 25
        125 -> 239
        126 -> 131
        127 -> 120
        128 -> 221
        129 -> 204
        130 -> 104
        131 -> 202
        132 -> 144
        133 -> 73
        134 -> 150
        135 -> 84
        136 -> 170
        137 -> 178
        138 -> 207
        139 -> 89
        140 -> 132
        141 -> 76
        142 -> 216
        143 -> 83
        144 -> 201
        145 -> 107
        146 -> 199
        147 -> 135
        148 -> 2
        149 -> 247
        150 -> 52
        151 -> 196
        152 -> 208
        153 -> 9
        154 -> 136
        155 -> 143
        156 -> 39
        157 -> 75
        158 -> 209
        159 -> 151
        160 -> 86
        161 -> 172
        162 -> 36
        163 -> 53
        164 -> 116
        165 -> 22
        166 -> 142
        167 -> 213
        168 -> 111
        169 -> 4
        170 -> 137
        171 -> 156
        172 -> 212
        173 -> 236
        174 -> 94
        175 -> 211
        176 -> 250
        177 -> 55
        178 -> 206
        179 -> 77
        180 -> 29
        181 -> 60
        182 -> 255
        183 -> 90
        184 -> 147
        185 -> 164
        186 -> 167
        187 -> 93
        188 -> 20
        189 -> 27
        190 -> 233
        191 -> 85
        192 -> 183
        193 -> 5
        194 -> 58
        195 -> 200
        196 -> 217
        197 -> 168
        198 -> 148
        199 -> 149
        200 -> 30
        201 -> 189
        202 -> 165
        203 -> 184
        204 -> 121
        205 -> 100
        206 -> 235
        207 -> 125
        208 -> 245
        209 -> 98
        210 -> 35
        211 -> 24
        212 -> 14
        213 -> 215
        214 -> 12
        215 -> 48
        216 -> 61
        217 -> 101
        218 -> 219
        219 -> 43
        220 -> 130
        221 -> 124
        222 -> 188
        223 -> 129
        224 -> 50
        225 -> 70
        226 -> 152
        227 -> 238
        228 -> 57
        229 -> 242
        230 -> 205
        231 -> 145
        232 -> 223
        233 -> 110
        234 -> 6
        235 -> 41
        236 -> 51
        237 -> 197
        238 -> 252
        239 -> 224
        240 -> 194
        241 -> 13
        242 -> 113
        243 -> 159
        244 -> 133
        245 -> 157
        246 -> 244
        247 -> 193
        248 -> 112
        249 -> 1
        250 -> 146
        251 -> 63
        252 -> 210
        253 -> 81
        254 -> 119
        else -> 162
      }
      val mixed = salt xor key
      // Even positions start from the low byte of salt xor key, odd positions from the second
      // byte, each minus seed and wrapped into 0..255. For example, a low byte of 10 with seed 20
      // gives 246.
      var evenKey = (mixed and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each parity keeps its own rolling key: after every character, the key is rotated right by
      // 3 within eight bits and xored with the decoded character. A key of 1 becomes 32 before
      // that xor.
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
      val decrypted = String(chars).intern()
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }

  /**
   * True only while undoOrRedo runs for a frontend request in inverted mode. It is reset in a
   * finally block and exposed by isFrontendRequestProcessing.
   */
  private val isFrontendUndoRequestProcessing = AtomicBoolean()

  /**
   * Set and cleared by frontendRequestExecutionStarted and frontendRequestExecutionFinished; it is
   * a single boolean, so the last call wins.
   */
  private val isFrontendRequestExecuting = AtomicBoolean()

  override fun createUndoSpy(): UndoSpy {
    return BackendUndoSpy(project)
  }

  /**
   * In inverted mode the originator may be used only while no frontend request is executing;
   * otherwise the condition is reversed.
   */
  override fun canUseOriginator(): Boolean {
    return if (isInverted()) {
      !isFrontendRequestExecuting.get()
    } else {
      isFrontendRequestExecuting.get()
    }
  }

  /**
   * In inverted mode, a reference without a file falls back to the document's file, returning null
   * if neither exists. Otherwise the reference must carry a file.
   */
  fun getFileId(session: ClientAppSession, docRef: DocumentReference): RdFileId? {
    val file = docRef.file
    return if (isInverted() && file == null) {
      // fall back to the file of the document
      docRef.document?.let {
        FileDocumentManager.getInstance().getFile(it)?.bind(session)
      }
    } else {
      file!!.bind(session)
    }
  }


  internal fun frontendRequestExecutionStarted() {
    isFrontendRequestExecuting.set(true)
  }

  internal fun frontendRequestExecutionFinished() {
    isFrontendRequestExecuting.set(false)
  }

  /**
   * When not inverted, an undo/redo request only flushes the command merger and flush requests do
   * nothing. Any other request type is ignored in both modes.
   */
  internal fun handleFrontendRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdAbstractUndoRequest) {
    if (isNotInverted()) {
      if (request is RdUndoRedoRequest) {
        handleUndoFlushRequest()
      }
      return
    }

    when (request) {
      is RdUndoRedoRequest -> handleUndoRedoRequest(context, changeScope, request)
      is RdUndoFlushRequest -> handleUndoFlushRequest()
      else -> return
    }
  }

  internal fun isFrontendRequestProcessing(): Boolean {
    return isFrontendUndoRequestProcessing.get()
  }

  private fun handleUndoRedoRequest(context: RequestExecutionContext, changeScope: ChangeScope, request: RdUndoRedoRequest) {
    val notInverted = isNotInverted()

    var errorMessage: String? = null

    // Reads the backend undo and redo sizes for docRef and checks them against the frontend's
    // copy. A match pushes the real sizes; a mismatch pushes -1 for both and records a message.
    fun pushStackSizeItem(
      fileId: RdFileId?,
      docRef: DocumentReference?
    ) {
      val inverted = isInverted()

      val backendUndoStackSize = getStackSize(docRef, true)
      val backendRedoStackSize = getStackSize(docRef, false)
      val stackSizeItem =
        if (sameStackSizes(fileId, request, backendUndoStackSize, backendRedoStackSize)) {
          RdStackSizeItem(fileId, backendUndoStackSize, backendRedoStackSize)
        }
        else {
          val message = decryptString(-515891520 - -(-7829).toChar().code, -515760450 + -(-4458).toChar().code, 11957704773616L.toInt()) +
            fileId +
            decryptString(-515891520 - -(-7832).toChar().code, -515760450 + -(-5626).toChar().code, 11957704773616L.toInt())
          // In inverted mode the first mismatch sets the message and later ones are appended on
          // new lines.
          if (inverted && errorMessage == null) {
            errorMessage = message
          }
          else {
            errorMessage += "\n$message"
          }
          RdStackSizeItem(fileId, -1, -1)
        }
      changeScope.pushChange(stackSizeItem)
    }

    val isUndo = request.isUndo
    val fileEditor = getFileEditor(context, request)
    val docRefs = getDocRefs(context.appSession, fileEditor)
    // Keeps only documents whose file id the frontend listed in request.fileIds.
    val filteredAffectedDocuments = docRefs.filter { request.fileIds.contains(it.fileId) }
    // In inverted mode an unavailable undo or redo is reported as an error, and no operation or
    // size items follow.
    if (!notInverted && !isUndoRedoAvailable(fileEditor, isUndo)) {
      errorMessage = decryptString(510779790 - 18143, 510779790 - 12780, 65115488408959L.toInt())
    }
    else {
      try {
        // The flag is cleared in finally, so it cannot stay set if undoOrRedo throws.
        if (!notInverted) {
          isFrontendUndoRequestProcessing.set(true)
        }
        undoOrRedo(fileEditor, isUndo)
      }
      finally {
        isFrontendUndoRequestProcessing.set(false)
      }
      if (UndoRemoteBehaviorService.debugExperimentalFrontendUndo()) {
        LOG.warn(dumpState(fileEditor, decryptString(510779790 - 18144, -510779790 - -14612, 65115488408959L.toInt())))
      }
      // The first item, with no file id, stands for the editor; getIndex maps a null id to index
      // 0. One item per filtered document follows.
      pushStackSizeItem(null, null)
      for ((fileId, docRef) in filteredAffectedDocuments) {
        pushStackSizeItem(fileId, docRef)
        if (notInverted) return
      }
    }
    // Runs after the size items are pushed, so the frontend still receives them when corruption is
    // reported.
    errorMessage?.let {
      reportUndoCorruption(fileEditor, it)
    }
  }

  /**
   * @see RdUndoFlushRequest
   */
  private fun handleUndoFlushRequest() {
    flushCurrentCommandMerger()
  }

  private fun reportUndoCorruption(fileEditor: FileEditor?, errorMessage: String) {
    val notInverted = isNotInverted()
    // The fallback setting is read as-is in inverted mode and negated otherwise.
    var fallbackEnabled = UndoRemoteBehaviorService.isBackendFallbackEnabled()
    if (notInverted) fallbackEnabled = !fallbackEnabled
    val state = dumpState(fileEditor, decryptString(-241168800 + -(-19202).toChar().code, 241168800 + (-9450).toChar().code, 66267291621052L.toInt()))
    var error = decryptString(-241168800 + -(-19203).toChar().code, 241168800 + (-5730).toChar().code, 66267291621052L.toInt()) +
      fallbackEnabled +
      "\n" + errorMessage +
      "\n" + state
    LOG.warn(error)
    // In inverted mode a disabled fallback stops after the first log. An enabled fallback clears
    // the editor's stacks and then logs the state again. Outside inverted mode, the second dump is
    // logged without clearing.
    if (!notInverted) {
      if (!fallbackEnabled) {
        return
      }

      clearStacks(fileEditor)
    }
    error = dumpState(fileEditor, decryptString(-241168800 + -(-19200).toChar().code, -241168800 + -(-20340).toChar().code, 66267291621052L.toInt()))
    LOG.warn(error)
  }

  private fun getFileEditor(
    context: RequestExecutionContext,
    request: RdUndoRedoRequest
  ): FileEditor? {
    // Without a fileEditorId the request targets no editor and null is returned. Otherwise, a
    // missing project session or an unknown editor id throws IllegalArgumentException.
    request.fileEditorId?.let { fileEditorId ->
      val session = context.appSession.projectSessions.firstOrNull { it.project == project }
              ?: throw IllegalArgumentException(decryptString(1871941740 - (-3330).toChar().code, -1871941740 - -(-13458).toChar().code, 71603822875315L.toInt()))
      return BackendFileEditorHost.getInstance(session).getEditor(fileEditorId)
              ?: throw IllegalArgumentException(decryptString(1871941740 - (-3325).toChar().code, -1871810670 + -(-132).toChar().code, 71603822875315L.toInt()))
    }

    return null
  }

  private fun sameStackSizes(
    fileId: RdFileId?,
    frontendRequest: RdUndoRedoRequest,
    backendUndoStackSize: Int,
    backendRedoStackSize: Int,
  ) : Boolean {
    val notInverted = isNotInverted()
    val index = getIndex(fileId, frontendRequest)

    if (notInverted) {
      return index == -1
    }
    // A file the frontend did not list counts as matching. Otherwise both sizes must equal the
    // frontend's at that index; for fileIds [A, B], file B compares against entry 2.
    if (index == -1) {
      return true
    }
    else if (backendUndoStackSize != frontendRequest.undoStackSizes[index]) {
      return false
    }
    else if (backendRedoStackSize != frontendRequest.redoStackSizes[index]) {
      return false
    }
    return true
  }

  private fun getIndex(
    fileId: RdFileId?,
    request: RdUndoRedoRequest
  ): Int {
    val inverted = isInverted()

    // Entry 0 of the frontend size lists belongs to the editor-level item pushed with a null id.
    if (fileId == null) {
      // fileEditor case
      return 0
    }
    // Returns the file's position in request.fileIds plus one, or -1 when it is absent.
    if (inverted) {
      var index = -1
      for (i in request.fileIds.indices) {
        if (request.fileIds[i] == fileId) {
          index = i
          break
        }
      }
      if (index == -1) {
        return -1
      } else {
        // index 0 belongs to the file editor itself
        return index + 1
      }
    } else {
      // Outside inverted mode, every non-null file id yields -2.
      return -2
    }
  }
}
