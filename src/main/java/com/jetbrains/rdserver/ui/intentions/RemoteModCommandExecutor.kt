/*
 * Filters mod commands before they run, so that guest participants of a shared client session
 * cannot run some of them. Interactive and batch execution both ask isGuest which client owns the
 * call, then walk the command tree with a predicate for that mode. If any nested command is
 * rejected, the whole command is swapped for one prebuilt error command, which is still handed to
 * the base executor. Interactive mode also gates dialog-showing commands behind a registry flag,
 * while batch mode does not. The message key and the registry key come from a companion string
 * table that is filled once at class load and unmasked lazily, entry by entry.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseAction
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCopyToClipboard
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModDeleteFile
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModHighlight
import com.intellij.modcommand.ModMoveFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModOpenUrl
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModStartRename
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateReferences
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.SplitBackendBundle

/**
 * Changes the default executor behavior only for guests; hosts, and calls whose client has no
 * session, pass straight through to ModCommandExecutorImpl.
 */
internal class RemoteModCommandExecutor : ModCommandExecutorImpl() {
    /**
     * Built once per executor instance and reused for every rejection in both execution modes, so
     * every rejected command yields the same error.
     */
    private val commandIsNotAvailable: ModCommand = ModCommand.error(
        SplitBackendBundle.message(decodeString(-397972007, -397986748, 397981437))
    )

    override fun executeInteractively(
        context: ActionContext,
        command: ModCommand,
        editor: Editor?,
    ) {
        // Passing the editor lets isGuest pick the client that owns that editor instead of the
        // thread's current client; a null editor falls back to the current one.
        if (!isGuest(editor) || isAvailableForInteractive(command)) {
            super.executeInteractively(context, command, editor)
        }
        else {
            // The error command still goes through the base executor instead of returning early,
            // so the rejection is reported the way any other error command would be.
            super.executeInteractively(context, commandIsNotAvailable, editor)
        }
    }

    /**
     * Commands a guest may execute interactively. System option updates are never allowed,
     * dialog-based commands only when [canShowDialog] permits them.
     */
    private fun isAvailableForInteractive(command: ModCommand): Boolean {
        // The when has no else branch, so it compiles only while it covers every ModCommand
        // subtype, and a new subtype forces an explicit decision here and in isAvailableForBatch.
        // A composite is allowed only if every nested command is, so one disallowed command
        // rejects the whole composite; an empty composite passes because all() is true on an empty
        // list.
        return when (command) {
            is ModCompositeCommand -> command.commands.all { isAvailableForInteractive(it) }
            is ModChooseAction -> true
            is ModCopyToClipboard -> true
            is ModOpenUrl -> true
            is ModCreateFile -> true
            is ModDeleteFile -> true
            is ModMoveFile -> true
            is ModDisplayMessage -> true
            is ModHighlight -> true
            is ModNavigate -> true
            is ModShowConflicts -> canShowDialog
            is ModEditOptions<*> -> canShowDialog
            is ModNothing -> true
            is ModStartRename -> true
            is ModStartTemplate -> true
            is ModUpdateFileText -> true
            is ModUpdateSystemOptions -> false
            is ModUpdateReferences -> true
        }
    }

    /**
     * Batch execution rejects only system option updates; the [canShowDialog] check is not used here.
     */
    override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult =
        if (!isGuest() || isAvailableForBatch(command)) super.executeInBatch(context, command)
        else super.executeInBatch(context, commandIsNotAvailable)

    private fun isAvailableForBatch(command: ModCommand): Boolean {
        // This uses the same recursion as the interactive check, so a single
        // ModUpdateSystemOptions nested at any depth makes the whole composite fall back to the
        // error command.
        return when (command) {
            is ModCompositeCommand -> command.commands.all { isAvailableForBatch(it) }
            is ModChooseAction -> true
            is ModCopyToClipboard -> true
            is ModOpenUrl -> true
            is ModCreateFile -> true
            is ModDeleteFile -> true
            is ModMoveFile -> true
            is ModDisplayMessage -> true
            is ModHighlight -> true
            is ModNavigate -> true
            is ModNothing -> true
            is ModShowConflicts -> true
            is ModEditOptions<*> -> true
            is ModStartRename -> true
            is ModStartTemplate -> true
            is ModUpdateFileText -> true
            is ModUpdateSystemOptions -> false
            is ModUpdateReferences -> true
        }
    }

    /**
     * As a getter rather than a stored value, the registry is read on every check, so a changed
     * flag applies to the next interactive command without recreating the executor.
     */
    private val canShowDialog: Boolean
        get() = Registry.`is`(decodeString(-1280458652, 1280456163, 1280449346))

    /**
     * Only the interactive path passes an editor; executeInBatch relies on the null default and so
     * always uses ClientId.current.
     */
    private fun isGuest(editor: Editor? = null): Boolean {
        val clientId = editor?.let { ClientEditorManager.getClientId(it) } ?: ClientId.current
        // When the client has no application session, the call counts as non-guest and the command
        // runs unfiltered.
        val clientSession = ClientSessionsManager.getAppSession(clientId) ?: return false

        return clientSession.isGuest
    }

    /**
     * The companion is shared by all executor instances, so the table is built once per class
     * load.
     */
    companion object {
        /**
         * Holds the entries produced by the init block; its indexes are the ones computed in
         * decodeString.
         */
        private val encodedStrings: Array<String?>
        /**
         * A cache parallel to encodedStrings, where a null slot means that entry has not been
         * unmasked yet.
         */
        private val decodedStrings: Array<String?>

        init {
            // Splits the two length-prefixed blocks into table entries and unmasks each of them.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var length = data.length
            // Each block gives the length of its first segment here; every later segment length is
            // read from the character just before that segment, which the position++ at the top of
            // the loop then skips.
            var segmentLength = '\u001a'.code
            var position = -1
            // The first block is unmasked with salt 45 and the second with 73, each combined with
            // the per-position segmentKey.
            var salt = 45
            var inSecondBlock = false
            while (true) {
                if (data.isEmpty()) break
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                for (index in chars.indices) {
                    // Each character is xored with salt xor segmentKey(index), and index restarts
                    // at 0 for every segment, so the mask cycle realigns at each segment start.
                    chars[index] = (chars[index].code xor (salt xor segmentKey(index))).toChar()
                }
                // count advances once per segment, so segments from both blocks fill the 11-slot
                // array in the order they appear.
                strings[count++] = String(chars).intern()
                position += segmentLength
                // If another length character remains inside the current block, it becomes the
                // next segment length and the loop continues.
                if (position < length) {
                    segmentLength = data[position].code
                    continue
                }
                // Reaching the end of the second block ends parsing; reaching the end of the first
                // switches to the second block with its own first length, salt and a reset
                // position.
                if (inSecondBlock) {
                    break
                }
                data = ""
                length = data.length
                segmentLength = '\u0013'.code
                position = -1
                salt = 73
                inSecondBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        /**
         * The keys repeat every seven positions, and positions 5 and 6 of each cycle share 124.
         */
        private fun segmentKey(index: Int): Int = when (index % 7) {
            0 -> 51
            1 -> 123
            2 -> 76
            3 -> 96
            4 -> 25
            5 -> 124
            else -> 124
        }

        // Decodes one entry of the string table on first use and caches the result.
        private fun decodeString(indexKey: Int, seedKey: Int, salt: Int): String {
            // Only the low 16 bits of the combined xor select the entry, and the same arguments
            // always give the same index, so the cache below is keyed consistently.
            val index = (indexKey xor salt xor 0xffffdb24.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings.getOrNull(index)?.toCharArray() ?: return ""
                // The low byte of the first masked character picks a shift from keyShift, which is
                // subtracted from both starting keys.
                val shift = keyShift(chars[0].code and 0xff)
                val seed = seedKey xor salt
                // Even positions start from the low byte of seed and odd positions from the next
                // byte. Both keys are kept in 0..255 by adding 256 after a negative result; for
                // example, a low byte of 10 with a shift of 37 gives -27, which becomes 229.
                var evenKey = (seed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((seed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After unmasking, the key is rotated right by three bits within a byte
                        // and xored with the character just unmasked, so each later key depends on
                        // all earlier output in the same parity chain. For example, a key of 1
                        // rotates to 32 before the xor.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
                    }
                    else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        // The odd chain evolves the same way as the even chain, but independently
                        // of it.
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning makes repeated calls return the same instance, and storing it lets
                // later calls with the same index skip the unmasking.
                decodedStrings[index] = String(chars).intern()
            }
            // The slot is non-null here, because the branch above either filled it or returned
            // early.
            return decodedStrings[index]!!
        }

        /**
         * Maps the low byte of the first character to a shift in 0..255; each value from 0 to 254
         * has its own case, so only 255 reaches the else branch.
         */
        private fun keyShift(first: Int): Int = when (first) {
            0 -> 91
            1 -> 37
            2 -> 63
            3 -> 64
            4 -> 135
            5 -> 164
            6 -> 144
            7 -> 9
            8 -> 1
            9 -> 195
            10 -> 203
            11 -> 58
            12 -> 36
            13 -> 179
            14 -> 16
            15 -> 139
            16 -> 101
            17 -> 14
            18 -> 10
            19 -> 155
            20 -> 23
            21 -> 158
            22 -> 247
            23 -> 55
            24 -> 204
            25 -> 90
            26 -> 29
            27 -> 97
            28 -> 49
            29 -> 244
            30 -> 219
            31 -> 214
            32 -> 54
            33 -> 69
            34 -> 22
            35 -> 56
            36 -> 115
            37 -> 41
            38 -> 124
            39 -> 51
            40 -> 70
            41 -> 205
            42 -> 59
            43 -> 44
            44 -> 208
            45 -> 168
            46 -> 137
            47 -> 255
            48 -> 242
            49 -> 237
            50 -> 25
            51 -> 48
            52 -> 132
            53 -> 53
            54 -> 5
            55 -> 207
            56 -> 106
            57 -> 80
            58 -> 143
            59 -> 108
            60 -> 126
            61 -> 236
            62 -> 81
            63 -> 65
            64 -> 57
            65 -> 191
            66 -> 47
            67 -> 218
            68 -> 201
            69 -> 99
            70 -> 82
            71 -> 20
            72 -> 121
            73 -> 239
            74 -> 76
            75 -> 222
            76 -> 85
            77 -> 231
            78 -> 157
            79 -> 211
            80 -> 93
            81 -> 189
            82 -> 61
            83 -> 210
            84 -> 8
            85 -> 111
            86 -> 40
            87 -> 83
            88 -> 32
            89 -> 43
            90 -> 35
            91 -> 127
            92 -> 24
            93 -> 12
            94 -> 0
            95 -> 196
            96 -> 149
            97 -> 224
            98 -> 11
            99 -> 176
            100 -> 122
            101 -> 119
            102 -> 246
            103 -> 171
            104 -> 77
            105 -> 202
            106 -> 220
            107 -> 116
            108 -> 161
            109 -> 153
            110 -> 7
            111 -> 120
            112 -> 109
            113 -> 78
            114 -> 118
            115 -> 62
            116 -> 136
            117 -> 230
            118 -> 75
            119 -> 30
            120 -> 193
            121 -> 241
            122 -> 175
            123 -> 251
            124 -> 39
            125 -> 192
            126 -> 94
            127 -> 131
            128 -> 21
            129 -> 215
            130 -> 200
            131 -> 104
            132 -> 68
            133 -> 180
            134 -> 188
            135 -> 128
            136 -> 130
            137 -> 73
            138 -> 151
            139 -> 96
            140 -> 42
            141 -> 141
            142 -> 156
            143 -> 185
            144 -> 98
            145 -> 223
            146 -> 169
            147 -> 138
            148 -> 183
            149 -> 84
            150 -> 13
            151 -> 52
            152 -> 15
            153 -> 3
            154 -> 19
            155 -> 113
            156 -> 79
            157 -> 253
            158 -> 18
            159 -> 248
            160 -> 187
            161 -> 165
            162 -> 226
            163 -> 245
            164 -> 152
            165 -> 134
            166 -> 74
            167 -> 240
            168 -> 238
            169 -> 227
            170 -> 167
            171 -> 114
            172 -> 146
            173 -> 198
            174 -> 217
            175 -> 186
            176 -> 38
            177 -> 225
            178 -> 45
            179 -> 232
            180 -> 229
            181 -> 162
            182 -> 190
            183 -> 100
            184 -> 221
            185 -> 212
            186 -> 66
            187 -> 159
            188 -> 182
            189 -> 147
            190 -> 209
            191 -> 4
            192 -> 234
            193 -> 173
            194 -> 103
            195 -> 249
            196 -> 6
            197 -> 181
            198 -> 46
            199 -> 243
            200 -> 92
            201 -> 184
            202 -> 123
            203 -> 252
            204 -> 34
            205 -> 117
            206 -> 87
            207 -> 26
            208 -> 33
            209 -> 60
            210 -> 213
            211 -> 235
            212 -> 206
            213 -> 170
            214 -> 145
            215 -> 228
            216 -> 88
            217 -> 17
            218 -> 112
            219 -> 177
            220 -> 178
            221 -> 172
            222 -> 150
            223 -> 86
            224 -> 2
            225 -> 28
            226 -> 199
            227 -> 129
            228 -> 216
            229 -> 27
            230 -> 105
            231 -> 166
            232 -> 194
            233 -> 174
            234 -> 89
            235 -> 254
            236 -> 125
            237 -> 50
            238 -> 110
            239 -> 140
            240 -> 31
            241 -> 233
            242 -> 107
            243 -> 250
            244 -> 71
            245 -> 154
            246 -> 142
            247 -> 148
            248 -> 160
            249 -> 102
            250 -> 197
            251 -> 67
            252 -> 95
            253 -> 163
            254 -> 133
            else -> 72
        }
    }
}
