/*
 * Routes browser queries that arrive as RdCefQuery to registered CefMessageRouterHandlers and
 * returns the outcome as an RdCefQueryResponse. handleQuery asks the handlers in list order, and
 * the first one that accepts gets a fresh callback, which the coroutine then suspends on. While it
 * waits, the callback sits in pendingQueries under that handler, so removeHandler and
 * cancelPending can cancel it from other threads. Every access to that map goes through
 * synchronized(pendingQueries). Debug log text is built from strings that the companion keeps
 * encoded and decodes on first use.
 */
package com.jetbrains.rdserver.cef

import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.RdCefQueryFailure
import com.jetbrains.rd.ide.model.RdCefQueryResponse
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefMessageRouterHandler
import com.intellij.openapi.diagnostic.Logger

private val LOG = Logger.getInstance(BackendCefMessageRouter::class.java)

/**
 * This implementation is thread-safe.
 */
class BackendCefMessageRouter(config: CefMessageRouterConfig?) : CefMessageRouter(config) {
  // CopyOnWriteArrayList makes the for loop in handleQuery iterate a snapshot, so handlers added
  // or removed while a query is suspended do not disturb that loop.
  private val handlers = CopyOnWriteArrayList<CefMessageRouterHandler>()
  // MultiMap itself is not concurrent, so every read and write below is wrapped in synchronized on
  // this instance. An entry exists only between a handler accepting a query and the finally block
  // in handleQuery.
  private val pendingQueries = MultiMap<CefMessageRouterHandler, CompletableCefQueryCallback>()

  override fun dispose() {
    // currently just a stub
  }

  // With first = true the handler goes to index 0, so it is asked before every existing handler.
  // The list accepts duplicates, and the result is always true.
  override fun addHandler(handler: CefMessageRouterHandler, first: Boolean): Boolean {
    if (first) {
      handlers.add(0, handler)
    }
    else {
      handlers.add(handler)
    }
    return true
  }

  // Only the first matching occurrence leaves the list. Its pending callbacks are cancelled only
  // when a removal happened, but their map entries are left for the finally block in handleQuery
  // to drop.
  override fun removeHandler(handler: CefMessageRouterHandler): Boolean {
    val removed = handlers.remove(handler)
    if (removed) {
      synchronized(pendingQueries) {
        for (callback in pendingQueries[handler]) {
          callback.cancel(decodeString(-1171110450 + 33670, 1171110450 - 32860, 33310595273548L.toInt()))
        }
      }
    }
    return removed
  }

  // A null browser or a null handler matches everything. For example, (b, null) cancels every
  // pending callback for browser b across all handlers, and (null, null) cancels all of them.
  override fun cancelPending(browser: CefBrowser?, handler: CefMessageRouterHandler?) {
    synchronized(pendingQueries) {
      for ((currentHandler, callbacks) in pendingQueries.entrySet()) {
        if (handler == null || handler == currentHandler) {
          for (callback in callbacks) {
            if (browser == null || browser == callback.browser) {
              callback.cancel(decodeString(202896360 + 9315, -202896360 - 16722, 21101377225302L.toInt()))
            }
          }
        }
      }
    }
  }

  // Returns the first accepting handler's response. If that wait ends in OurCancellationException,
  // the result is a failure with code -1 and the exception's message. If no handler accepts, the
  // result is a failure with code -1 and a null message. Coroutine cancellation is rethrown after
  // the handler is told.
  suspend fun handleQuery(browser: CefBrowser, query: RdCefQuery): RdCefQueryResponse? {
    log(browser, query) {
      decodeString(-1911131670 + 28270, -1911131670 + 5473, 19608909576776L.toInt()) + query.persistent +
      decodeString(-1911131670 + 28277, -1911131670 + 18934, 19608909576776L.toInt()) + query.request
    }

    // The frame is converted once and reused for both onQuery and onQueryCanceled.
    val frameId = fromModel(query.frame)

    for (handler in handlers) {
      // Each handler gets its own callback, so a handler that declines leaves nothing registered.
      val cefQueryCallback = CompletableCefQueryCallback(browser)
      if (handler.onQuery(browser, frameId, query.queryId, query.request, query.persistent, cefQueryCallback)) {
        log(browser, query) { decodeString(-2030143230 + 4556, -2030143230 + 25236, 73699608662232L.toInt()) + handler }
        // The callback is registered only after onQuery returns true, which keeps declined
        // callbacks out of cancelPending and removeHandler.
        synchronized(pendingQueries) {
          pendingQueries.putValue(handler, cefQueryCallback)
        }

        try {
          val response = cefQueryCallback.await()
          log(browser, query) { decodeString(1730124000 - 42240, -1730124000 + 44004, 71633194641899L.toInt()) + response }
          return response
        }
        catch (e: OurCancellationException) {
          handler.onQueryCanceled(browser, frameId, query.queryId)
          log(browser, query) { decodeString(805949430 + 18800, 805949430 + 12636, 1912066409330L.toInt()) + e.message }
          return RdCefQueryFailure(-1, e.message)
        }
        catch (e: CancellationException) {
          handler.onQueryCanceled(browser, frameId, query.queryId)
          log(browser, query) { decodeString(83360520 + 15640, -83360520 - 19982, 41326258692661L.toInt()) }
          throw e
        }
        finally {
          // This runs on the normal, failure-response and rethrow paths alike, so a finished
          // callback never stays in the map.
          synchronized(pendingQueries) {
            pendingQueries.remove(handler, cefQueryCallback)
          }
        }
      }
    }

    // Reached only when every handler's onQuery returned false, or when the list was empty.
    log(browser, query) { decodeString(735958050 + 43105, 735958050 + 22663, 30125636609673L.toInt()) }
    return RdCefQueryFailure(-1, null)
  }

  // The lambda runs only when debug logging is enabled, so the message is never concatenated
  // otherwise. The line joins a prefix, the browser identifier, the query id and the supplied
  // text.
  private fun log(browser: CefBrowser, query: RdCefQuery, messageProvider: () -> String) {
    if (LOG.isDebugEnabled) {
      LOG.debug(decodeString(-1816892340 - 14864, 1816892340 + 27065, 74975427176495L.toInt()) + browser.identifier +
                decodeString(-1816892340 - 14863, 1816892340 + 18606, 74975427176495L.toInt()) + query.queryId +
                decodeString(-1816892340 - 14862, -1816892340 - 25155, 74975427176495L.toInt()) + messageProvider())
    }
  }

  companion object {
    // Strings are kept encoded and decoded on first use.
    private val encodedStrings: Array<String?>
    /**
     * Lazily filled cache, indexed by the same slot that decodeString computes.
     */
    private val decodedStrings: Array<String?>

    init {
      // Both tables have 18 slots. Each unpackStrings call fills from the given slot and returns
      // the next free one, so the second call starts where the first stopped.
      val strings = arrayOfNulls<String>(18)
      var count = 0
      count = unpackStrings("", 7, 67, strings, count)
      unpackStrings("", 17, 102, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(18)
    }

    // Splits a blob of length-prefixed chunks and unmasks each chunk; returns the next free slot.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      // The first chunk's length is given by firstLength, and every later chunk is preceded by one
      // char holding its length. A blob with no content returns start unchanged.
      var count = start
      var length = firstLength
      var index = -1
      if (blob.isEmpty()) return count
      while (true) {
        // Starting index at -1 makes the first chunk begin at 0. For firstLength 7, chars 0 to 6
        // are read, index becomes 7, the length is read from blob[7], and this increment moves the
        // next chunk to start at 8.
        index++
        val chars = blob.substring(index, index + length).toCharArray()
        for (j in chars.indices) {
          // The mask repeats every seven positions within a chunk, combined with the per-call key.
          chars[j] = (chars[j].code xor (key xor chunkMask(j % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        index += length
        if (index >= blob.length) {
          return count
        }
        length = blob[index].code
      }
    }

    /**
     * Takes only the values 0 to 6, because callers pass j % 7, and anything else falls to the
     * last branch.
     */
    private fun chunkMask(position: Int): Int = when (position) {
      0 -> 114
      1 -> 85
      2 -> 102
      3 -> 42
      4 -> 117
      5 -> 31
      else -> 47
    }

    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The slot is taken from the low 16 bits of the mixed arguments. A slot outside
      // encodedStrings, or one still null, returns an empty string without caching it.
      val slot = (id xor salt xor 0x1a1b) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The low byte of the first encoded char selects the offset that is subtracted from both
        // starting keys.
        val offset = offsetFor(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even positions use the low byte of seed xor salt, and odd positions use the next byte. A
        // negative difference wraps into 0..255. For example, 16 − 20 = −4 becomes 252.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the char just
            // decoded, so each char depends on the ones before it in its parity lane. For example,
            // key 1 becomes 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Lookup for a byte value. Callers mask with 0xff, so only 255 reaches the else branch.
     */
    private fun offsetFor(value: Int): Int = when (value) {
      0 -> 229
      1 -> 215
      2 -> 143
      3 -> 126
      4 -> 139
      5 -> 125
      6 -> 234
      7 -> 250
      8 -> 153
      9 -> 63
      10 -> 213
      11 -> 106
      12 -> 56
      13 -> 237
      14 -> 0
      15 -> 89
      16 -> 157
      17 -> 166
      18 -> 84
      19 -> 196
      20 -> 45
      21 -> 194
      22 -> 74
      23 -> 25
      24 -> 206
      25 -> 243
      26 -> 164
      27 -> 176
      28 -> 41
      29 -> 193
      30 -> 58
      31 -> 71
      32 -> 130
      33 -> 208
      34 -> 147
      35 -> 65
      36 -> 108
      37 -> 129
      38 -> 172
      39 -> 189
      40 -> 60
      41 -> 50
      42 -> 249
      43 -> 141
      44 -> 203
      45 -> 131
      46 -> 30
      47 -> 90
      48 -> 96
      49 -> 238
      50 -> 184
      51 -> 169
      52 -> 179
      53 -> 47
      54 -> 72
      55 -> 168
      56 -> 85
      57 -> 254
      58 -> 28
      59 -> 187
      60 -> 61
      61 -> 158
      62 -> 117
      63 -> 110
      64 -> 91
      65 -> 204
      66 -> 81
      67 -> 149
      68 -> 36
      69 -> 247
      70 -> 93
      71 -> 103
      72 -> 95
      73 -> 76
      74 -> 14
      75 -> 199
      76 -> 98
      77 -> 201
      78 -> 200
      79 -> 57
      80 -> 205
      81 -> 4
      82 -> 148
      83 -> 132
      84 -> 173
      85 -> 80
      86 -> 49
      87 -> 252
      88 -> 118
      89 -> 136
      90 -> 190
      91 -> 20
      92 -> 122
      93 -> 53
      94 -> 27
      95 -> 228
      96 -> 67
      97 -> 198
      98 -> 216
      99 -> 121
      100 -> 104
      101 -> 251
      102 -> 183
      103 -> 248
      104 -> 177
      105 -> 146
      106 -> 138
      107 -> 214
      108 -> 22
      109 -> 78
      110 -> 191
      111 -> 218
      112 -> 202
      113 -> 245
      114 -> 64
      115 -> 195
      116 -> 19
      117 -> 83
      118 -> 44
      119 -> 226
      120 -> 227
      121 -> 230
      122 -> 40
      123 -> 137
      124 -> 135
      125 -> 186
      126 -> 142
      127 -> 17
      128 -> 155
      129 -> 253
      130 -> 236
      131 -> 180
      132 -> 112
      133 -> 111
      134 -> 161
      135 -> 99
      136 -> 222
      137 -> 171
      138 -> 207
      139 -> 115
      140 -> 150
      141 -> 221
      142 -> 59
      143 -> 102
      144 -> 33
      145 -> 240
      146 -> 160
      147 -> 46
      148 -> 107
      149 -> 101
      150 -> 10
      151 -> 21
      152 -> 220
      153 -> 88
      154 -> 79
      155 -> 24
      156 -> 127
      157 -> 185
      158 -> 242
      159 -> 246
      160 -> 178
      161 -> 66
      162 -> 224
      163 -> 32
      164 -> 197
      165 -> 241
      166 -> 1
      167 -> 35
      168 -> 154
      169 -> 156
      170 -> 34
      171 -> 152
      172 -> 231
      173 -> 38
      174 -> 114
      175 -> 48
      176 -> 7
      177 -> 18
      178 -> 192
      179 -> 133
      180 -> 39
      181 -> 116
      182 -> 13
      183 -> 37
      184 -> 94
      185 -> 54
      186 -> 223
      187 -> 2
      188 -> 175
      189 -> 163
      190 -> 219
      191 -> 174
      192 -> 73
      193 -> 119
      194 -> 167
      195 -> 233
      196 -> 211
      197 -> 31
      198 -> 181
      199 -> 235
      200 -> 82
      201 -> 5
      202 -> 26
      203 -> 42
      204 -> 232
      205 -> 29
      206 -> 182
      207 -> 8
      208 -> 124
      209 -> 144
      210 -> 170
      211 -> 9
      212 -> 210
      213 -> 225
      214 -> 209
      215 -> 97
      216 -> 165
      217 -> 75
      218 -> 109
      219 -> 255
      220 -> 86
      221 -> 51
      222 -> 134
      223 -> 3
      224 -> 16
      225 -> 92
      226 -> 62
      227 -> 87
      228 -> 68
      229 -> 23
      230 -> 145
      231 -> 123
      232 -> 12
      233 -> 239
      234 -> 128
      235 -> 162
      236 -> 100
      237 -> 113
      238 -> 244
      239 -> 120
      240 -> 188
      241 -> 52
      242 -> 43
      243 -> 105
      244 -> 151
      245 -> 6
      246 -> 69
      247 -> 70
      248 -> 77
      249 -> 159
      250 -> 11
      251 -> 217
      252 -> 212
      253 -> 140
      254 -> 15
      else -> 55
    }
  }
}
