/*
 * Coordinates one client's connection handshake across any number of offered wires. Each call to
 * acceptWire records its wire, the first call starts a single confirmation request with
 * stateFuture, and every caller gets a view of one shared resultFuture that pairs a chosen wire
 * with a ConnectionState. The init block turns the confirmation state into that result, preferring
 * currentWire and otherwise falling back to the first pending wire. Once the result settles, the
 * lifetime follows the chosen wire's status, and ending the lifetime hands this negotiator back to
 * confirmationHandler on the application thread.
 */
package com.jetbrains.rdserver.negotiation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.n.Q
import com.intellij.platform.split.connection.n.m
import com.intellij.platform.split.connection.n.x
import com.intellij.platform.split.connection.n.z
import com.intellij.util.application
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.startup.ClientInfo
import com.jetbrains.rdserver.startup.CoroutineState
import java.time.Duration
import java.util.ArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

class WireNegotiator(val confirmationHandler: CoroutineState, val clientInfo: ClientInfo, private val allowGuest: Boolean) {
  val clientId: String = clientInfo.clientId()
  val hostName: String = clientInfo.hostName()
  private val lifetime: LifetimeDefinition = LifetimeDefinition()
  /**
   * Passed to confirmationHandler by requestConfirmation; whenever it completes, the init chain
   * turns its state into resultFuture.
   */
  private val stateFuture: CompletableFuture<ConnectionState> = CompletableFuture()
  /**
   * Completed at most once, either by the init block with a null wire for declines or by
   * completeResult. Every future returned by acceptWire is derived from it.
   */
  private val resultFuture: CompletableFuture<Pair<m?, ConnectionState>> = CompletableFuture()
  /**
   * Holds every wire given to acceptWire, in arrival order, including the one kept in currentWire;
   * completeResult falls back to its first entry.
   */
  private val pendingWires: ArrayList<m> = ArrayList()

  /**
   * Flipped by the first requestConfirmation call, so later wires never start a second
   * confirmation.
   */
  private val confirmationStarted: AtomicBoolean = AtomicBoolean()

  /**
   * Only assigned while still null, so it keeps the first wire that passed isWireAccepted.
   */
  private var currentWire: m? = null

  init {
    stateFuture.thenAccept { state ->
      when (state) {
        // A decline carries no wire, and acceptWire treats a null wire as a match for every wire,
        // so every waiting caller sees USER_DECLINED or GUEST_LIMIT_REACHED.
        ConnectionState.USER_DECLINED, ConnectionState.GUEST_LIMIT_REACHED -> resultFuture.complete(null to state)
        else -> if (currentWire == null) {
          // no accepted wire yet: give it a moment to arrive before falling back to the first pending one
          delayFuture(Duration.ofSeconds(2)).thenAccept { completeResult(state!!) }
        } else {
          completeResult(state!!)
        }
      }
    }
    // Runs when the lifetime ends; invokeLater defers the handler notification to the application
    // thread instead of running it inside termination.
    lifetime.onTermination {
      if (LOG.isDebugEnabled) {
        LOG.debug(decryptString(-704071870, -704072730, -704080213) + clientId + decryptString(-704071869, 704058086, -704080213))
      }
      application.invokeLater {
        confirmationHandler.notifyHandler(this@WireNegotiator)
      }
    }
    // When the chosen wire or its n() is null, the chain yields null and the elvis branch ends the
    // lifetime at once, as it does for every decline. Otherwise the lifetime stays alive while the
    // advised status is z.B or Q.B and ends on any other value.
    resultFuture.handle { pair, error ->
      return@handle pair.first?.n()?.advise(lifetime.lifetime) { status ->
        if (status == z.B) {
          return@advise
        }
        if (status != Q.B) {
          lifetime.terminate()
        }

      } ?: lifetime.terminate()
    }
  }

  fun terminate() {
    lifetime.terminate()
  }

  /**
   * The isDone guard makes repeat calls harmless, for example the delayed call from init after
   * acceptWire has already completed the result. pendingWires is not empty here, because
   * stateFuture reaches the handler only after acceptWire has added a wire.
   */
  private fun completeResult(state: ConnectionState) {
    if (resultFuture.isDone) {
      return
    }
    // Example: wire A fails isWireAccepted, then wire B passes it, so B becomes the result; had
    // neither passed, A would be chosen as the first pending wire.
    val current = currentWire ?: pendingWires.first()
    if (LOG.isDebugEnabled) {
      LOG.debug(decryptString(-1342854719, 1342841811, -1342863324) + current.n() + decryptString(-1342854720, -1342856167, -1342863324) + clientId)
    }
    resultFuture.complete(current to state)
  }

  /**
   * Uses the clientInfo and wire from the first call only; compareAndSet keeps concurrent first
   * calls from both asking.
   */
  private fun requestConfirmation(clientInfo: ClientInfo, wire: m) {
    if (confirmationStarted.compareAndSet(false, true)) {
      confirmationHandler.askForConfirmationIfNeeded(clientId, clientInfo, wire, this.stateFuture);
    }
  }

  private fun isWireAccepted(wire: m): Boolean {
    // A null n() anywhere in the chain counts as not accepted, and only an exact true from D()
    // counts as accepted.
    val wireState = wire.n() ?: return false
    return wireState.n()?.D() == true
  }

  /**
   * Registers the wire and returns a future that maps the shared result into an x value for this
   * particular wire.
   */
  fun acceptWire(wire: m, clientInfo: ClientInfo): CompletableFuture<x> {
    if (isWireAccepted(wire)) {
      if (currentWire == null) {
        if (LOG.isDebugEnabled) {
          LOG.debug(decryptString(-1357501486, -1357503959, -1357510093) + wire.n() + decryptString(-1357501485, 1357494634, -1357510093))
        }
        currentWire = wire

        // The state can arrive before any accepted wire, leaving init in its two-second wait.
        // Example: the state lands at 0s, this accepted wire arrives at 1s and completes the
        // result with it, and the delayed call at 2s returns on the isDone guard.
        if (stateFuture.isDone) {
          if (LOG.isDebugEnabled) {
            LOG.debug(decryptString(-1357501476, -1357480479, -1357510093) + stateFuture.get())
          }
          completeResult(stateFuture.get());
        }
      }
    }
    synchronized(pendingWires) {
      pendingWires.add(wire)
    }
    if (LOG.isDebugEnabled) {
      LOG.debug(decryptString(-1357501474, 1357490915, -1357510093) + wire.n() + decryptString(-1357501473, 1357485833, -1357510093) + clientId + "")
    }
    // Called after the add, so pendingWires already holds this wire by the time stateFuture can
    // reach the handler.
    requestConfirmation(clientInfo, wire);
    return resultFuture.handle { pair, error ->
      if (LOG.isDebugEnabled) {
        LOG.debug(decryptString(709042781, 709061441, 709034923) + wire.n() + decryptString(709042782, -709039804, 709034923) + pair.first?.n() + decryptString(709042783, 709049071, 709034923) + pair.second + "")
      }
      // a result without a wire applies to every wire
      val accepted = pair.first === wire || pair.first == null
      if (LOG.isDebugEnabled) {
        LOG.debug(decryptString(709042776, -709055393, 709034923) + accepted)
      }
      if (!accepted) {
        return@handle x.DECLINED
      }
      val state = pair.second;
      // Maps each ConnectionState one to one onto an x value; a new ConnectionState value will
      // need a branch here for this when expression to compile.
      return@handle when (state) {
        ConnectionState.USER_DECLINED -> {
          x.USER_DECLINED
        }

        ConnectionState.GUEST_LIMIT_REACHED -> {
          x.GUEST_LIMIT_REACHED
        }

        ConnectionState.ACCEPTED_FOR_ONE -> {
          x.ACCEPTED
        }

        ConnectionState.REQUIRES_PASSWORD -> {
          x.PASSWORD_REQUIRED
        }
      }
    }
  }

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * Fills the 22-slot table with decodeBlob; decryptedStrings starts empty and is filled lazily
     * by decryptString.
     */
    init {
      val strings = arrayOfNulls<String>(22)
      var count = 0

      // Each blob is a sequence of chunks; every chunk after the first is preceded by its length.
      fun decodeBlob(blob: String, firstLength: Int, mask: Int) {
        if (blob.isEmpty()) return
        var chunkLength = firstLength
        var offset = -1
        while (true) {
          // offset starts at -1, so the first step lands on 0. Later steps skip the length
          // character. Example: with a first length of 3, the character at index 3 gives the next
          // length L, and the next chunk is read from 4 to 4+L.
          offset++
          val chars = blob.substring(offset, offset + chunkLength).toCharArray()
          for (position in chars.indices) {
            // Each character is XORed with mask combined with a key that repeats every seven
            // positions.
            val key = when (position % 7) {
              0 -> 33
              1 -> 118
              2 -> 120
              3 -> 121
              4 -> 51
              5 -> 106
              else -> 125
            }
            chars[position] = (chars[position].code xor (mask xor key)).toChar()
          }
          // count grows by one per chunk across both blobs, so the blobs together must hold at
          // most 22 chunks.
          strings[count++] = String(chars).intern()
          offset += chunkLength
          if (offset < blob.length) {
            chunkLength = blob[offset].code
          } else {
            break
          }
        }
      }

      decodeBlob("", 17, 9)
      decodeBlob("", 36, 72)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(22)
    }

    private val LOG = Logger.getInstance(WireNegotiator::class.java)

    private fun decryptString(indexBits: Int, keyBits: Int, mix: Int): String {
      // The slot comes from XORing the first and third arguments, masked to 16 bits; each method's
      // call sites pass the same third argument.
      val index = (indexBits xor mix xor 0x21e7) and 0xffff
      // An index outside the table or an unfilled slot yields an empty string rather than an
      // exception.
      if (encryptedStrings.getOrNull(index) == null) return ""
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The seed is looked up from the low byte of the first stored character.
        val seed = when (chars[0].code and 0xff) {
          0 -> 36
          1 -> 103
          2 -> 48
          3 -> 130
          4 -> 197
          5 -> 27
          6 -> 104
          7 -> 7
          8 -> 52
          9 -> 86
          10 -> 46
          11 -> 0
          12 -> 66
          13 -> 177
          14 -> 18
          15 -> 87
          16 -> 111
          17 -> 139
          18 -> 211
          19 -> 238
          20 -> 101
          21 -> 234
          22 -> 239
          23 -> 123
          24 -> 37
          25 -> 161
          26 -> 14
          27 -> 150
          28 -> 106
          29 -> 218
          30 -> 93
          31 -> 213
          32 -> 209
          33 -> 42
          34 -> 205
          35 -> 186
          36 -> 203
          37 -> 200
          38 -> 117
          39 -> 8
          40 -> 237
          41 -> 247
          42 -> 154
          43 -> 160
          44 -> 159
          45 -> 5
          46 -> 47
          47 -> 64
          48 -> 114
          49 -> 253
          50 -> 225
          51 -> 157
          52 -> 12
          53 -> 129
          54 -> 89
          55 -> 131
          56 -> 227
          57 -> 77
          58 -> 74
          59 -> 249
          60 -> 210
          61 -> 147
          62 -> 235
          63 -> 56
          64 -> 220
          65 -> 194
          66 -> 182
          67 -> 45
          68 -> 141
          69 -> 54
          70 -> 184
          71 -> 230
          72 -> 221
          73 -> 112
          74 -> 143
          75 -> 2
          76 -> 9
          77 -> 108
          78 -> 142
          79 -> 206
          80 -> 29
          81 -> 90
          82 -> 201
          83 -> 1
          84 -> 121
          85 -> 169
          86 -> 224
          87 -> 181
          88 -> 20
          89 -> 79
          90 -> 222
          91 -> 65
          92 -> 144
          93 -> 15
          94 -> 183
          95 -> 193
          96 -> 72
          97 -> 155
          98 -> 97
          99 -> 231
          100 -> 82
          101 -> 11
          102 -> 216
          103 -> 196
          104 -> 3
          105 -> 248
          106 -> 179
          107 -> 166
          108 -> 228
          109 -> 80
          110 -> 136
          111 -> 41
          112 -> 33
          113 -> 245
          114 -> 148
          115 -> 135
          116 -> 251
          117 -> 243
          118 -> 207
          119 -> 255
          120 -> 178
          121 -> 246
          122 -> 168
          123 -> 174
          124 -> 126
          125 -> 250
          126 -> 49
          127 -> 167
          128 -> 95
          129 -> 195
          130 -> 173
          131 -> 16
          132 -> 105
          133 -> 236
          134 -> 120
          135 -> 189
          136 -> 69
          137 -> 208
          138 -> 44
          139 -> 242
          140 -> 107
          141 -> 81
          142 -> 165
          143 -> 35
          144 -> 202
          145 -> 94
          146 -> 190
          147 -> 118
          148 -> 241
          149 -> 98
          150 -> 61
          151 -> 119
          152 -> 32
          153 -> 145
          154 -> 28
          155 -> 116
          156 -> 19
          157 -> 51
          158 -> 40
          159 -> 113
          160 -> 109
          161 -> 180
          162 -> 133
          163 -> 214
          164 -> 75
          165 -> 58
          166 -> 240
          167 -> 192
          168 -> 124
          169 -> 198
          170 -> 153
          171 -> 188
          172 -> 125
          173 -> 127
          174 -> 162
          175 -> 22
          176 -> 31
          177 -> 88
          178 -> 10
          179 -> 110
          180 -> 24
          181 -> 233
          182 -> 223
          183 -> 91
          184 -> 26
          185 -> 191
          186 -> 85
          187 -> 226
          188 -> 4
          189 -> 187
          190 -> 175
          191 -> 185
          192 -> 34
          193 -> 17
          194 -> 172
          195 -> 134
          196 -> 6
          197 -> 140
          198 -> 92
          199 -> 244
          200 -> 149
          201 -> 158
          202 -> 137
          203 -> 252
          204 -> 70
          205 -> 132
          206 -> 43
          207 -> 62
          208 -> 55
          209 -> 232
          210 -> 67
          211 -> 39
          212 -> 76
          213 -> 204
          214 -> 13
          215 -> 71
          216 -> 73
          217 -> 96
          218 -> 99
          219 -> 163
          220 -> 219
          221 -> 215
          222 -> 156
          223 -> 171
          224 -> 84
          225 -> 21
          226 -> 53
          227 -> 59
          228 -> 115
          229 -> 100
          230 -> 152
          231 -> 164
          232 -> 102
          233 -> 30
          234 -> 146
          235 -> 151
          236 -> 217
          237 -> 25
          238 -> 68
          239 -> 38
          240 -> 122
          241 -> 60
          242 -> 83
          243 -> 23
          244 -> 128
          245 -> 50
          246 -> 63
          247 -> 229
          248 -> 170
          249 -> 176
          250 -> 78
          251 -> 254
          252 -> 212
          253 -> 57
          254 -> 138
          else -> 199
        }
        // The low byte of the key starts the even-position stream and the next byte starts the odd
        // one, each reduced by seed and wrapped into 0..255. Example: low byte 10 with seed 36
        // gives -26, then 230.
        val key = keyBits xor mix
        var evenKey = (key and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((key and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          val ch = chars[position]
          if (position % 2 == 0) {
            chars[position] = (ch.code xor evenKey).toChar()
            // Rotates the key right by three bits within a byte and mixes in the just-decoded
            // character, so each character depends on the previous one at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          } else {
            chars[position] = (ch.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      // Later calls for the same slot return this cached string without decoding again.
      return decryptedStrings[index]!!
    }
  }
}
