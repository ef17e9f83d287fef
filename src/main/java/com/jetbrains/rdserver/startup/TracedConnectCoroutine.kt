/*
 * Runs one traced attempt to open a session over the given transport. It emits a marker span and
 * then a main span that covers a nested lifetime and a timed wait for StartSessionCoroutine to
 * produce a connection. When no connection comes back, it logs a warning naming the transport and
 * connection name and terminates the nested lifetime. Otherwise it hands the lifetime and
 * connection to the shared CoroutineState. The companion unpacks string constants into a table
 * when the class loads, then decodes each slot on first use and caches the result.
 */
package com.jetbrains.rdserver.startup

import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.n.n.D.Y
import com.intellij.platform.split.connection.n.n.D.j
import com.intellij.platform.split.connection.s.D.s.Q
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * The constructor values are only passed on: lifetime becomes the parent of each session lifetime,
 * settings goes to StartSessionCoroutine, and useEdt and state are used when the session starts.
 */
internal class TracedConnectCoroutine(
  private val lifetime: Lifetime,
  private val transport: TransportType,
  private val connectionName: String,
  private val state: CoroutineState,
  private val useEdt: Boolean,
  private val settings: Y,
) {
  /**
   * The operator form lets callers invoke an instance like a function from inside a coroutine.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    val tracer = TelemetryManager.getTracer(RDCT)
    // The same base name serves both spans, so the marker and the main span can be matched by
    // prefix.
    val spanName = decryptString(1748301942, 1748296124, -1748287111)

    // This span is started and ended at once, so it records a single point in time before the main
    // work begins.
    tracer.spanBuilder(spanName + decryptString(1748301943, -1748272171, -1748287111))
      .startSpan().end()

    // The main span is ended in the finally block, so every exit path closes it, including early
    // returns and exceptions.
    val span = tracer.spanBuilder(spanName).startSpan()
    try {
      // use closes the scope returned by makeCurrent when the block exits, restoring the previous
      // telemetry context even on the early return below.
      span.makeCurrent().use {
        // The child lifetime can be ended for this session alone, and ending the outer lifetime
        // also ends it.
        val sessionLifetime = lifetime.createNested()

        // On timeout, withTimeoutOrNull cancels the block and returns null instead of throwing, so
        // a timeout takes the warning branch below.
        val connection: j? = withTimeoutOrNull(Q.X().D()) {
          StartSessionCoroutine(settings, sessionLifetime)(this)
        }

        if (connection == null) {
          logger.warn(decryptString(1748301938, -1748293351, -1748287111)
                                   + transport + decryptString(1748301939, -1748285292, -1748287111)
                                   + connectionName + decryptString(1748301936, -1748288578, -1748287111))
          // Without this, the nested lifetime would stay alive with no session bound to it. The
          // span is then ended in finally with no error status.
          sessionLifetime.terminate()
          return
        }

        // From here, state holds sessionLifetime and the connection and is responsible for
        // terminating it.
        state.startSession(sessionLifetime, connection, EdtScheduler, useEdt)
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (throwable: Throwable) {
      // Any other failure marks the span as failed and then propagates unchanged.
      span.setStatus(StatusCode.ERROR)
      throw throwable
    }
    finally {
      span.end()
    }
  }

  private companion object {
    /**
     * Assigned once at the end of init. Each index is a slot that decryptString reads.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazily filled cache, parallel to encryptedStrings, that holds each slot's decoded value once
     * computed.
     */
    private val decryptedStrings = arrayOfNulls<String>(8)

    // Splits the packed data into length-prefixed parts and unmasks each part.
    init {
      val table = arrayOfNulls<String>(8)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Only the first part's length is fixed here. Each later length is read from the character
      // that follows the previous part.
      var partLength = 33
      var position = -1
      var seed = 121
      var lastPart = false
      while (true) {
        if (data.isEmpty()) break
        // The increment skips the length character. For example, with position -1 the first part
        // is read from 0 to 33, position becomes 33, and the character at 33 gives the next
        // length, so reading resumes at 34.
        position++
        val chars = data.substring(position, position + partLength).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 over the character index and is combined with the
          // block's seed before each XOR.
          val mask = when (index % 7) {
            0 -> 18
            1 -> 113
            2 -> 46
            3 -> 47
            4 -> 62
            5 -> 121
            else -> 62
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        position += partLength
        // A length character remains, so another part follows in the same block.
        if (position < dataLength) {
          partLength = data[position].code
          continue
        }
        // lastPart allows exactly one more block, with its own length and seed, after the first
        // block is used up.
        if (lastPart) break
        data = ""
        dataLength = data.length
        partLength = 20
        position = -1
        seed = 6
        lastPart = true
      }
      encryptedStrings = table
    }

    // Decodes an obfuscated string constant by table slot and key, caching the result.
    private fun decryptString(selector: Int, salt: Int, key: Int): String {
      // Only the low 16 bits of the combined arguments choose the slot.
      val slot = (selector xor key xor 0xffffb90f.toInt()) and 0xffff
      // A slot outside the table or never filled returns at once and caches nothing.
      if (encryptedStrings.getOrNull(slot) == null) return ""
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte picks a fixed offset from this 256-way table.
        val offset = when (chars[0].code and 0xff) {
          0 -> 158
          1 -> 197
          2 -> 201
          3 -> 38
          4 -> 54
          5 -> 28
          6 -> 100
          7 -> 102
          8 -> 185
          9 -> 61
          10 -> 184
          11 -> 11
          12 -> 88
          13 -> 33
          14 -> 59
          15 -> 160
          16 -> 90
          17 -> 64
          18 -> 60
          19 -> 20
          20 -> 135
          21 -> 26
          22 -> 101
          23 -> 66
          24 -> 121
          25 -> 236
          26 -> 52
          27 -> 133
          28 -> 47
          29 -> 248
          30 -> 152
          31 -> 27
          32 -> 22
          33 -> 222
          34 -> 229
          35 -> 154
          36 -> 97
          37 -> 136
          38 -> 206
          39 -> 220
          40 -> 225
          41 -> 162
          42 -> 137
          43 -> 243
          44 -> 164
          45 -> 2
          46 -> 5
          47 -> 114
          48 -> 21
          49 -> 39
          50 -> 25
          51 -> 221
          52 -> 181
          53 -> 9
          54 -> 246
          55 -> 138
          56 -> 157
          57 -> 217
          58 -> 43
          59 -> 233
          60 -> 125
          61 -> 55
          62 -> 200
          63 -> 232
          64 -> 16
          65 -> 216
          66 -> 240
          67 -> 244
          68 -> 247
          69 -> 132
          70 -> 24
          71 -> 174
          72 -> 169
          73 -> 204
          74 -> 186
          75 -> 177
          76 -> 213
          77 -> 1
          78 -> 87
          79 -> 191
          80 -> 249
          81 -> 141
          82 -> 31
          83 -> 81
          84 -> 105
          85 -> 48
          86 -> 173
          87 -> 245
          88 -> 34
          89 -> 254
          90 -> 252
          91 -> 63
          92 -> 50
          93 -> 183
          94 -> 139
          95 -> 195
          96 -> 117
          97 -> 130
          98 -> 123
          99 -> 30
          100 -> 18
          101 -> 41
          102 -> 32
          103 -> 120
          104 -> 149
          105 -> 170
          106 -> 92
          107 -> 172
          108 -> 168
          109 -> 91
          110 -> 14
          111 -> 238
          112 -> 127
          113 -> 214
          114 -> 99
          115 -> 251
          116 -> 126
          117 -> 98
          118 -> 44
          119 -> 255
          120 -> 175
          121 -> 182
          122 -> 167
          123 -> 189
          124 -> 51
          125 -> 12
          126 -> 155
          127 -> 209
          128 -> 253
          129 -> 6
          130 -> 203
          131 -> 140
          132 -> 8
          133 -> 234
          134 -> 80
          135 -> 230
          136 -> 178
          137 -> 75
          138 -> 76
          139 -> 187
          140 -> 250
          141 -> 113
          142 -> 228
          143 -> 180
          144 -> 17
          145 -> 83
          146 -> 118
          147 -> 129
          148 -> 128
          149 -> 241
          150 -> 53
          151 -> 65
          152 -> 194
          153 -> 69
          154 -> 104
          155 -> 146
          156 -> 134
          157 -> 219
          158 -> 0
          159 -> 57
          160 -> 42
          161 -> 215
          162 -> 179
          163 -> 153
          164 -> 131
          165 -> 196
          166 -> 71
          167 -> 23
          168 -> 111
          169 -> 10
          170 -> 151
          171 -> 212
          172 -> 227
          173 -> 190
          174 -> 93
          175 -> 70
          176 -> 147
          177 -> 192
          178 -> 15
          179 -> 13
          180 -> 95
          181 -> 107
          182 -> 106
          183 -> 74
          184 -> 124
          185 -> 235
          186 -> 208
          187 -> 159
          188 -> 210
          189 -> 29
          190 -> 218
          191 -> 145
          192 -> 19
          193 -> 7
          194 -> 239
          195 -> 79
          196 -> 72
          197 -> 3
          198 -> 37
          199 -> 205
          200 -> 143
          201 -> 82
          202 -> 35
          203 -> 166
          204 -> 40
          205 -> 4
          206 -> 223
          207 -> 68
          208 -> 84
          209 -> 96
          210 -> 224
          211 -> 199
          212 -> 58
          213 -> 237
          214 -> 165
          215 -> 86
          216 -> 89
          217 -> 67
          218 -> 202
          219 -> 188
          220 -> 148
          221 -> 176
          222 -> 46
          223 -> 103
          224 -> 122
          225 -> 109
          226 -> 226
          227 -> 163
          228 -> 150
          229 -> 73
          230 -> 156
          231 -> 161
          232 -> 211
          233 -> 49
          234 -> 56
          235 -> 171
          236 -> 78
          237 -> 62
          238 -> 207
          239 -> 85
          240 -> 144
          241 -> 242
          242 -> 142
          243 -> 45
          244 -> 36
          245 -> 198
          246 -> 116
          247 -> 231
          248 -> 77
          249 -> 193
          250 -> 94
          251 -> 108
          252 -> 119
          253 -> 112
          254 -> 115
          else -> 110
        }
        // Both starting keys come from salt XOR key: even positions use the low byte and odd
        // positions use the second byte, each reduced by the offset.
        val mixed = salt xor key
        var even = (mixed and 0xff) - offset
        // Wraps the difference into 0..255. For example, a low byte of 10 with offset 30 gives
        // -20, then 236.
        if (even < 0) {
          even += 256
        }
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) {
          odd += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor even).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
            // each output depends on the earlier ones. For example, 1 rotates to 32 before the
            // XOR.
            even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and stored, so later calls with the same slot skip the decoding loop.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
