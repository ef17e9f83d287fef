/*
 * Runs a periodic watchdog on a Lux component adapter that checks whether collected draw
 * operations have gone unflushed for longer than a configured interval. The constructor records
 * the current time and, when enabled, schedules the first inspection after a startup delay.
 * notifyFlush resets that timestamp, and each inspection reschedules itself until the alarm is
 * disposed. When a stall is seen, inspect reads the window's repaint manager buffer, buffer
 * strategy, vsync request and root pane state, and then, depending on settings, logs them, repairs
 * them and forces a flush. The companion reads its settings once through a resolved lookup call
 * and decodes its text constants lazily through a shared cache.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.util

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Alarm
import com.jetbrains.codeWithMe.model.HiddenCalls
import com.jetbrains.rd.platform.codeWithMe.lux.util.setField
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.sun.java.swing.SwingUtilities3
import java.lang.reflect.InvocationTargetException
import java.time.Instant
import javax.swing.RepaintManager
import javax.swing.RootPaneContainer
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * The Alarm is parented to the adapter's disposable, so disposing the adapter also ends the alarm
 * and stops the inspection chain.
 */
class LuxFlushAwareAlarm(private val adapter: LuxComponentAdapter) : Alarm(adapter.disposable) {
  /**
   * Written by notifyFlush and read by inspect, which compares its age against
   * flushAwareIntervalMs.
   */
  private var lastFlushTime: Instant

  init {
    // Starting from construction time means the first inspection measures time since creation if
    // no flush has been reported yet.
    lastFlushTime = Instant.now()
    if (flushAwareEnabled) {
      // Only this first request uses the startup delay (default 2000 ms); every later request uses
      // the interval (default 100 ms).
      schedule(flushAwareFirstFlushDelayMs)
    }
  }

  /**
   * Callers must call this after each flush; otherwise the measured duration keeps growing and
   * every inspection treats the window as stalled.
   */
  fun notifyFlush() {
    lastFlushTime = Instant.now()
  }

  private fun inspect() {
    // Only the low 32 bits of this seed reach decodeCached through toInt, while invokeResolved
    // receives the full long.
    val l = 130577127161247L
    // Milliseconds since the last reported flush, for example a flush at 1000 ms and a check at
    // 1250 ms gives 250, which exceeds the default interval of 100.
    val durationSinceLastFlush = Instant.now().toEpochMilli() - lastFlushTime.toEpochMilli()
    val drawOperationsCollected = adapter.drawOperationsCollected()

    // All three conditions must hold; an unbound adapter or an empty operation list skips straight
    // to rescheduling.
    if (adapter.isBound() && drawOperationsCollected > 0 && durationSinceLastFlush > flushAwareIntervalMs) {
      // The cast requires the bound window to implement RootPaneContainer, and the repaint manager
      // is looked up for that same window.
      val window = adapter.window!!
      val rootPane = (window as RootPaneContainer).rootPane
      val repaintManager = RepaintManager.currentManager(window)!!

      // Reads a repaint manager property by name through Kotlin reflection; the trailing !! throws
      // if the property is missing or holds null.
      val bufferVolatileImageValue =
        decodeCached(-1531421880 - 15141, 1531421880 + 13982, l.toInt()).let { name ->
          findProperty(repaintManager, name)?.get(repaintManager)
        }!!

      // The name derived from the buffer's class is both logged and compared during auto-recovery.
      val className = bufferVolatileImageValue.javaClass.name
      val bufferVolatileImageName = className.split("").last()

      // May be null when the window has no buffer strategy yet; auto-recovery creates one in that
      // case.
      val bufferStrategy = window.bufferStrategy
      val vsyncRequested = SwingUtilities3.isVsyncRequested(window)

      // Null when the root pane is null, the property is absent, or its value is not a Boolean;
      // recovery acts only on an explicit false.
      val isBufferPreserved =
        rootPane?.let { pane ->
          findProperty(pane, decodeCached(-1531421880 - 15139, 1531421880 - 2486, l.toInt()))?.get(pane) as? Boolean
        }

      // Builds one warning from the measured values; the flushing fragment is empty unless forced
      // flushing is enabled.
      if (flushAwareInformEnabled) {
        val flushing = if (flushAwareForceFlush) {decodeCached(-1531421880 - 15140, -1531421880 - -6233, l.toInt())} else {""}
        logger.warn(
          (decodeCached(-1531421880 - 15137, -1531421880 - 1971, l.toInt()) + durationSinceLastFlush +
                    decodeCached(-1531421880 - 15138, -1531421880 - 7006, l.toInt()) +
                    drawOperationsCollected + decodeCached(-1531421880 - 15135, 1531421880 + 23288, l.toInt()) +
                    flushing + decodeCached(-1531421880 - 15136, 1531421880 + 13737, l.toInt()) +
                    bufferVolatileImageName + decodeCached(-1531421880 - 15133, -1531421880 - 12969, l.toInt()) +
                    bufferStrategy + decodeCached(-1531421880 - 15134, -1531421880 - 7739, l.toInt()) +
                    vsyncRequested + decodeCached(-1531421880 - 15131, -1531421880 - 18626, l.toInt()) +
                    isBufferPreserved + decodeCached(-1531421880 - 15132, 1531421880 - 4648, l.toInt()))
         .trimIndent())
      }

      // Each recovery check logs before testing its condition and logs again just before it acts.
      if (flushAwareAutoRecovery) {
        logger.info(decodeCached(-1531421880 - 15129, 1531421880 + 16745, l.toInt()))
        logger.info(decodeCached(-1531421880 - 15130, -1531421880 - -3290, l.toInt()))
        // The buffer is replaced only when its derived name differs from the expected one.
        if (bufferVolatileImageName != decodeCached(-1531421880 - 15127, 1531421880 + 14411, l.toInt())) {
          // Replaces the repaint manager's buffer with a freshly constructed instance
          logger.info(decodeCached(-1531421880 - 15128, 1531421880 - 9100, l.toInt()))
          // Loads the class by name and takes its no-argument declared constructor. Two resolved
          // calls are then applied to it in order, the first with a single true argument and the
          // second with an empty argument array, and the second call's result is written into the
          // repaint manager field.
          val constructor = Class.forName(decodeCached(-1531421880 - 15125, 1531421880 - 1872, l.toInt())).getDeclaredConstructor()
          invokeResolved(-4649403955444746289L, l, constructor, HiddenCalls.packArgs(true))
          val newVal = invokeResolved(-4623720048467187080L, l, constructor, HiddenCalls.packArgs(arrayOf<Any>()))
          repaintManager.setField(decodeCached(-1531421880 - 15126, 1531421880 + 986, l.toInt()), newVal)
        }
        logger.info(decodeCached(-1531421880 - 15123, -1531421880 - -3662, l.toInt()))
        // createBufferStrategy(2) asks AWT for two buffers on the window.
        if (bufferStrategy == null) {
          logger.info(decodeCached(-1531421880 - 15124, 1531421880 + 7950, l.toInt()))
          window.createBufferStrategy(2)
        }
        logger.info(decodeCached(-1531421880 - 15121, 1531421880 + 12518, l.toInt()))
        // Turns on the vsync request for this window only when it was not already requested.
        if (!vsyncRequested) {
          logger.info(decodeCached(-1531421880 - 15122, 1531421880 + 12867, l.toInt()))
          SwingUtilities3.setVsyncRequested(window, true)
        }
        logger.info(decodeCached(-1531421880 - 15119, 1531421880 + 403, l.toInt()))
        // Compares against false rather than using negation so that a null value from the lookup
        // above leaves the root pane untouched.
        if (isBufferPreserved == false) {
          logger.info(decodeCached(-1531421880 - 15120, -1531421880 - -7194, l.toInt()))
          rootPane.setField(decodeCached(-1531421880 - 15117, 1531421880 - 7437, l.toInt()), true)
        }
      }

      // Runs whenever a stall was detected, whether or not recovery ran.
      if (flushAwareForceFlush) {
        adapter.flush()
      }
    }

    // Keeps the chain going one interval at a time. An exception thrown earlier in inspect skips
    // this step, so no further inspection is scheduled.
    if (!isDisposed) {
      schedule(flushAwareIntervalMs)
    }
  }

  /**
   * ModalityState.any() lets the request run even while a modal dialog is showing.
   */
  private fun schedule(delayMillis: Int) = addRequest(this::inspect, delayMillis, ModalityState.any())

  companion object {
    // Entries produced by unpackSegment, indexed by decodeCached; decodeCache is a parallel array
    // of the same size that fills lazily.
    private val strings: Array<String?>
    private val decodeCache: Array<String?>

    // These six names are decoded once at class initialization; the flag lookups below decode
    // their own property names separately.
    private val FLUSH_AWARE_ENABLED_KEY: String
    private val FLUSH_AWARE_INFORM_KEY: String
    private val FLUSH_AWARE_INTERVAL_KEY: String
    private val FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY: String
    private val FLUSH_AWARE_FORCE_FLUSH_KEY: String
    private val FLUSH_AWARE_AUTO_RECOVERY: String

    // The flags are fixed when the companion initializes, so later changes to the underlying
    // values are not seen by any alarm.
    private val flushAwareEnabled: Boolean
    private val flushAwareInformEnabled: Boolean
    private val flushAwareIntervalMs: Int
    private val flushAwareFirstFlushDelayMs: Int
    private val flushAwareForceFlush: Boolean
    private val flushAwareAutoRecovery: Boolean

    private val logger: Logger

    // strings and decodeCache are assigned before any decodeCached call because that method reads
    // both.
    init {
      val l = 16347522567207L
      // The second segment starts writing at the count returned by the first, so the two segments
      // fill consecutive slots of the 40.
      val table = arrayOfNulls<String>(40)
      val count = unpackSegment("", 7, 49, table, 0)
      unpackSegment("", 25, 83, table, count)
      strings = table
      decodeCache = arrayOfNulls(40)

      FLUSH_AWARE_ENABLED_KEY = decodeCached(-877063749, -877055376, l.toInt())
      FLUSH_AWARE_INFORM_KEY = decodeCached(-877063750, 877059590, l.toInt())
      FLUSH_AWARE_INTERVAL_KEY = decodeCached(-877063747, -877067485, l.toInt())
      FLUSH_AWARE_FIRST_FLUSH_DELAY_KEY = decodeCached(-877063748, 877055220, l.toInt())
      FLUSH_AWARE_FORCE_FLUSH_KEY = decodeCached(-877063745, 877053629, l.toInt())
      FLUSH_AWARE_AUTO_RECOVERY = decodeCached(-877063746, -877048969, l.toInt())

      // boolFlag yields true when the lookup returns null; any other text is true only if it
      // equals "true", ignoring case.
      flushAwareEnabled = boolFlag(decodeCached(-877063806, 877058446, l.toInt()), l)
      flushAwareInformEnabled = boolFlag(decodeCached(-877063803, -877051537, l.toInt()), l)
      // A missing or non-numeric value falls back to 100 ms for the interval and 2000 ms for the
      // first delay.
      flushAwareIntervalMs = intFlag(decodeCached(-877063804, -877039373, l.toInt()), 100, l)
      flushAwareFirstFlushDelayMs = intFlag(decodeCached(-877063801, -877059655, l.toInt()), 2000, l)
      flushAwareForceFlush = boolFlag(decodeCached(-877063802, 877065582, l.toInt()), l)
      flushAwareAutoRecovery = boolFlag(decodeCached(-877063751, 877061476, l.toInt()), l)

      logger = Logger.getInstance(LuxFlushAwareAlarm::class.java)
    }

    // Splits a packed segment into length-prefixed chunks and unmasks each chunk
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      // The first chunk's length is passed in. After each chunk, the next character's code gives
      // the next chunk's length. Every character is XORed with key xor a mask chosen by i % 7, so
      // positions 0 and 7 share a mask.
      var count = start
      var length = firstLength
      var pos = 0
      // An empty segment adds nothing and returns start unchanged.
      if (packed.isEmpty()) return count
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) {
            0 -> 27
            1 -> 95
            2 -> 20
            3 -> 85
            4 -> 93
            5 -> 88
            else -> 102
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        // Interning makes equal entries share one String instance.
        out[count++] = String(chars).intern()
        pos += length
        if (pos >= packed.length) {
          return count
        }
        // Reads the length prefix of the next chunk and steps past it.
        length = packed[pos].code
        pos++
      }
    }

    // Looks up the method behind the key and calls it, surfacing the original exception
    private fun invokeResolved(key: Long, seed: Long, receiver: Any?, args: Array<out Any?>): Any? {
      // Resolves a method from the key and seed, then invokes it reflectively. Unwrapping
      // InvocationTargetException makes callers see the exception the method itself threw.
      val method = HiddenCalls.resolveMethod(key, seed)
      try {
        return method.invoke(receiver, *args)
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

// Makes a static resolved call with the name; the result is cast to String?, so a non-string
// result raises ClassCastException.
private fun lookupString(name: String, seed: Long): String? {
  return invokeResolved(-8202054479561266092L, seed, null, HiddenCalls.packArgs(name)) as String?
}

private fun boolFlag(propertyName: String, seed: Long): Boolean {
  return lookupString(propertyName, seed)?.toBoolean() ?: true
}

private fun intFlag(propertyName: String, defaultValue: Int, seed: Long): Int {
  return lookupString(propertyName, seed)?.toIntOrNull() ?: defaultValue
}

// Returns the first member property with a matching name, made accessible so private members can
// be read, or null when none matches.
private fun findProperty(target: Any, name: String): KProperty1<Any, *>? {
  @Suppress("UNCHECKED_CAST")
  val property = target::class.memberProperties.firstOrNull { it.name == name } as? KProperty1<Any, *>
  property?.isAccessible = true
  return property
}

    // The slot is the low 16 bits of id xor seed xor a constant, so two ids with the same seed
    // land in different slots whenever their low 16 bits differ.
    private fun decodeCached(id: Int, keyBits: Int, seed: Int): String {
      val index = (id xor seed xor 0xffff9dbe.toInt()) and 0xFFFF

      if (decodeCache[index] == null) {
        // A missing entry returns an empty string without caching it.
        val encoded = strings.getOrNull(index)?.toCharArray() ?: return ""

        // The low byte of the first encoded character selects a substitution value k from this
        // 256-entry table.
        val k = when (encoded[0].code and 0xFF) {
          0 -> 104
          1 -> 162
          2 -> 75
          3 -> 50
          4 -> 221
          5 -> 32
          6 -> 2
          7 -> 74
          8 -> 100
          9 -> 18
          10 -> 107
          11 -> 70
          12 -> 43
          13 -> 93
          14 -> 90
          15 -> 136
          16 -> 13
          17 -> 227
          18 -> 239
          19 -> 14
          20 -> 233
          21 -> 250
          22 -> 126
          23 -> 67
          24 -> 141
          25 -> 164
          26 -> 12
          27 -> 55
          28 -> 48
          29 -> 231
          30 -> 61
          31 -> 208
          32 -> 82
          33 -> 0
          34 -> 66
          35 -> 148
          36 -> 99
          37 -> 88
          38 -> 156
          39 -> 10
          40 -> 129
          41 -> 222
          42 -> 79
          43 -> 189
          44 -> 187
          45 -> 176
          46 -> 35
          47 -> 47
          48 -> 180
          49 -> 3
          50 -> 115
          51 -> 252
          52 -> 109
          53 -> 170
          54 -> 116
          55 -> 11
          56 -> 185
          57 -> 232
          58 -> 110
          59 -> 216
          60 -> 175
          61 -> 40
          62 -> 83
          63 -> 172
          64 -> 207
          65 -> 113
          66 -> 194
          67 -> 134
          68 -> 179
          69 -> 64
          70 -> 127
          71 -> 196
          72 -> 125
          73 -> 36
          74 -> 30
          75 -> 229
          76 -> 84
          77 -> 202
          78 -> 178
          79 -> 230
          80 -> 34
          81 -> 140
          82 -> 118
          83 -> 105
          84 -> 192
          85 -> 91
          86 -> 199
          87 -> 152
          88 -> 44
          89 -> 7
          90 -> 171
          91 -> 27
          92 -> 38
          93 -> 60
          94 -> 183
          95 -> 169
          96 -> 224
          97 -> 240
          98 -> 72
          99 -> 245
          100 -> 142
          101 -> 201
          102 -> 225
          103 -> 16
          104 -> 158
          105 -> 46
          106 -> 223
          107 -> 246
          108 -> 137
          109 -> 177
          110 -> 157
          111 -> 41
          112 -> 149
          113 -> 133
          114 -> 181
          115 -> 69
          116 -> 243
          117 -> 77
          118 -> 68
          119 -> 166
          120 -> 53
          121 -> 155
          122 -> 95
          123 -> 161
          124 -> 255
          125 -> 71
          126 -> 26
          127 -> 200
          128 -> 247
          129 -> 22
          130 -> 128
          131 -> 73
          132 -> 150
          133 -> 138
          134 -> 121
          135 -> 253
          136 -> 186
          137 -> 153
          138 -> 106
          139 -> 112
          140 -> 87
          141 -> 42
          142 -> 4
          143 -> 117
          144 -> 174
          145 -> 228
          146 -> 114
          147 -> 23
          148 -> 39
          149 -> 130
          150 -> 212
          151 -> 173
          152 -> 51
          153 -> 21
          154 -> 56
          155 -> 198
          156 -> 28
          157 -> 63
          158 -> 249
          159 -> 182
          160 -> 218
          161 -> 226
          162 -> 204
          163 -> 8
          164 -> 190
          165 -> 151
          166 -> 19
          167 -> 254
          168 -> 184
          169 -> 92
          170 -> 81
          171 -> 203
          172 -> 144
          173 -> 9
          174 -> 96
          175 -> 195
          176 -> 242
          177 -> 235
          178 -> 94
          179 -> 62
          180 -> 124
          181 -> 45
          182 -> 209
          183 -> 111
          184 -> 15
          185 -> 29
          186 -> 143
          187 -> 146
          188 -> 33
          189 -> 25
          190 -> 197
          191 -> 160
          192 -> 135
          193 -> 163
          194 -> 57
          195 -> 122
          196 -> 213
          197 -> 241
          198 -> 80
          199 -> 132
          200 -> 17
          201 -> 119
          202 -> 101
          203 -> 234
          204 -> 188
          205 -> 123
          206 -> 103
          207 -> 102
          208 -> 120
          209 -> 139
          210 -> 217
          211 -> 215
          212 -> 76
          213 -> 219
          214 -> 131
          215 -> 59
          216 -> 6
          217 -> 211
          218 -> 1
          219 -> 145
          220 -> 98
          221 -> 206
          222 -> 238
          223 -> 89
          224 -> 65
          225 -> 167
          226 -> 210
          227 -> 108
          228 -> 220
          229 -> 31
          230 -> 205
          231 -> 248
          232 -> 154
          233 -> 5
          234 -> 244
          235 -> 97
          236 -> 78
          237 -> 193
          238 -> 159
          239 -> 20
          240 -> 54
          241 -> 251
          242 -> 49
          243 -> 37
          244 -> 236
          245 -> 86
          246 -> 52
          247 -> 168
          248 -> 237
          249 -> 147
          250 -> 165
          251 -> 191
          252 -> 85
          253 -> 24
          254 -> 58
          else -> 214
        }

        // keyBits and seed combine into two starting keys, one from each of the low two bytes.
        val mixed = keyBits xor seed

        // The subtraction wraps into the range 0..255; for example a low byte of 10 with k of 50
        // gives -40, which becomes 216.
        var evenKey = (mixed and 0xFF) - k
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xFFFF) ushr 8) - k
        if (oddKey < 0) {
          oddKey += 256
        }

        // Even and odd positions use separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits (1 becomes 32) and XORed with the decoded character, so
        // decoding must proceed front to back.
        for (i in encoded.indices) {
          if (i % 2 == 0) {
            encoded[i] = (encoded[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor encoded[i].code) and 0xFF
          } else {
            encoded[i] = (encoded[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor encoded[i].code) and 0xFF
          }
        }

        decodeCache[index] = String(encoded).intern()
      }

      // The slot is non-null here because the branch above fills it whenever it was empty.
      return decodeCache[index]!!
    }
  }
}
