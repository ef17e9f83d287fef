/*
 * Finds which process IDs hold a given port on Linux by running an external command and parsing
 * its text output. getPidsUsingPort checks the OS first, then probes for the tool with
 * isLsofAvailable, then runs the lookup through getOutputInOneMinute, which hands the time-limited
 * run to getOutputInNSeconds. Every log message, the command prefix, the line filter and the split
 * pattern come from decodeString. decodeString reads the pool that loadEncodedStrings builds at
 * object initialization and caches each result in decodedStrings. A null result means the lookup
 * was skipped or timed out, not that no process was found.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import java.io.IOException
import java.util.concurrent.TimeUnit

@ApiStatus.Experimental
@ApiStatus.Internal
object LsofInfoUtil {
  /**
   * Built once at object initialization; slot order follows the packed segments, so an id computed
   * in decodeString selects a slot here.
   */
  private val encodedStrings: Array<String?> = loadEncodedStrings()
  /**
   * Parallel cache to encodedStrings: slot id holds the decoded text after its first request, so
   * later calls skip decoding.
   */
  private val decodedStrings = arrayOfNulls<String>(22)

  private suspend fun isLsofAvailable(): Boolean {
    val stringKey = 58018139894596L.toInt()
    val runtime = Runtime.getRuntime()
    // An IOException from starting the process is logged and mapped to exit code 1, so the method
    // returns false instead of throwing.
    val exitCode = try {
      withContext(Dispatchers.IO) {
        runtime.exec("which lsof").waitFor()
      }
    }
    catch (e: IOException) {
      val message = decodeString(1721638185, -1721644013, stringKey)
      Logger.getInstance(LsofInfoUtil::class.java).warn(message, e)
      1
    }
    return exitCode == 0
  }

  /**
   * Returns null when not on Linux, when the tool is missing, or when the command times out;
   * otherwise returns a possibly empty list in output order, with duplicates kept.
   */
  suspend fun getPidsUsingPort(port: Int): List<Int>? {
    val stringKey = 34362144451716L.toInt()
    if(!SystemInfo.isLinux) {  // lsof lookup is only done on Linux
      val message = decodeString(-1888910612, 1888901511, stringKey)
      Logger.getInstance(LsofInfoUtil::class.java).info(message)
      return null
    }
    else {
      if(!isLsofAvailable()) {
        val message = decodeString(-1888910611, -1888887467, stringKey)
        Logger.getInstance(LsofInfoUtil::class.java).info(message)
        return null
      }
      else {
        // The port is appended as decimal text to the decoded prefix, so 8080 becomes the prefix
        // followed by "8080".
        val command = decodeString(-1888910610, -1888905358, stringKey) + port
        val output = withContext(Dispatchers.IO) {
          getOutputInOneMinute(command)
        }
        // A nonzero exit still produces output here, because getOutputInNSeconds only logs the
        // exit code.
        if(output == null) {
          return null
        }
        else {
          // A line is kept only if it contains the decoded marker; all-digit tokens beyond Int
          // range, such as "3000000000", are later dropped by toIntOrNull rather than failing.
          return output.split("\n").asSequence().filter { 
            it.contains(decodeString(36724068, -36715875, 55787366920986L.toInt())) 
          }.map { 
            // Splits by the decoded pattern and takes the first non-empty all-digit token; first
            // throws NoSuchElementException if a kept line has no such token.
            Regex(decodeString(1303938444, -1303969129, 60702076759028L.toInt())).split(it, 0).first { token ->
              token.isNotEmpty() && token.all {
                it.isDigit()
              } 
            } 
          }.map { it.trim() }.filter { it.isNotBlank() }.mapNotNull { it.toIntOrNull() }.toList()
        }
      }
    }
  }

  /**
   * Blocking, not suspend; 1L * 60 gives a 60-second limit, and getPidsUsingPort calls it inside
   * withContext(Dispatchers.IO).
   */
  fun getOutputInOneMinute(command: String): String? {
    return getOutputInNSeconds(command, 1L * 60)
  }

  private fun getOutputInNSeconds(command: String, seconds: Long): String? {
    val stringKey = 8570892341359L.toInt()
    val process = Runtime.getRuntime().exec(command)
    // waitFor returns false if the process still runs after the limit; it is then destroyed and
    // null is returned, so partial output never comes back.
    if(!process.waitFor(seconds, TimeUnit.SECONDS)) {
      val message = decodeString(-1862386165, 1862399464, stringKey) + command + decodeString(-1862386166, -1862389560, stringKey) + seconds + decodeString(-1862386167, 1862388128, stringKey)
      Logger.getInstance(LsofInfoUtil::class.java).warn(message)
      process.destroy()
      return null
    }
    val exitCode = process.exitValue()
    // A nonzero exit is only logged; output is still read and returned.
    if(exitCode != 0) {
      val exitCodeMessage = command + decodeString(-1862386168, 1862372708, stringKey) + exitCode
      Logger.getInstance(LsofInfoUtil::class.java).warn(exitCodeMessage)
    }
    // Stdout is read in full and decoded as UTF-8 before stderr is read.
    val output = process.inputStream.readAllBytes().decodeToString()
    val outputMessage = command + decodeString(-1862386162, -1862384369, stringKey) + output
    Logger.getInstance(LsofInfoUtil::class.java).info(outputMessage)
    val errors = process.errorStream.readAllBytes().decodeToString()
    // Logs the stderr length and then its text at info level, even when stderr is empty.
    Logger.getInstance(LsofInfoUtil::class.java).info(command + decodeString(-1862386164, -1862397813, stringKey) + errors.length + decodeString(-1862386157, 1862395846, stringKey) + errors)
    return output
  }

  // Unpacks the length-prefixed string pool from its two packed segments
  private fun loadEncodedStrings(): Array<String?> {
    val pool = arrayOfNulls<String>(22)
    val count = unpackSegment("", 16, 124, pool, 0)
    unpackSegment("", 3, 87, pool, count)
    return pool
  }

  /**
   * Each entry is length chars long and is followed by one char whose code gives the next entry's
   * length. position starts at -1 so the increment lands on the first entry and later skips each
   * length char; with firstLength 3, chars 0–2 form the entry and char 3 holds the next length.
   * Returns the next free slot so a second segment appends after the first.
   */
  private fun unpackSegment(packed: String, firstLength: Int, segmentKey: Int, pool: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var position = -1
    if (packed.isEmpty()) return count
    while (true) {
      position++
      val chars = packed.substring(position, position + length).toCharArray()
      for (index in chars.indices) {
        // The mask repeats every seven chars, so index 9 uses the same step as index 2.
        chars[index] = (chars[index].code xor (segmentKey xor maskStep(index % 7))).toChar()
      }
      pool[count++] = String(chars).intern()
      position += length
      if (position >= packed.length) {
        return count
      }
      length = packed[position].code
    }
  }

  private fun maskStep(step: Int): Int = when (step) {
    0 -> 107; 1 -> 103; 2 -> 37; 3 -> 60; 4 -> 66; 5 -> 46
    else -> 38
  }

  private fun decodeString(encodedString: Int, xorKey: Int, nonce: Int): String {
    // The low 16 bits of the three-way xor select the slot; the same id always returns the same
    // cached string whatever xorKey is passed.
    val id = (encodedString xor nonce xor 0x6e6c) and 0xffff
    if(decodedStrings[id] == null) {
      val chars = encodedStrings.getOrNull(id)?.toCharArray() ?: return ""
      // The low byte of the first encoded char picks an offset through substitution, and that
      // offset is subtracted from both starting keys.
      val offset = substitution(chars[0].code and 0xff)
      val combined = xorKey xor nonce
      // Keys wrap into 0..255: a low byte of 10 with offset 30 gives -20, then 236. Even-index
      // chars start from the low byte of combined, odd-index chars from the next byte.
      var evenKey = (combined and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for(index in chars.indices) {
        if(index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits, then mixes in the just-decoded char, so each
          // char depends on all earlier chars of the same parity; key 1 becomes 32 before the xor.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      // Interned so that equal decoded strings share one instance.
      decodedStrings[id] = String(chars).intern()
    }
    return decodedStrings[id]!!
  }

  /**
   * Lists each byte value 0..254 explicitly, with else covering 255.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 90; 1 -> 223; 2 -> 73; 3 -> 25; 4 -> 214; 5 -> 79; 6 -> 177; 7 -> 236
    8 -> 40; 9 -> 193; 10 -> 202; 11 -> 186; 12 -> 191; 13 -> 62; 14 -> 255; 15 -> 218
    16 -> 43; 17 -> 61; 18 -> 27; 19 -> 119; 20 -> 63; 21 -> 71; 22 -> 51; 23 -> 178
    24 -> 161; 25 -> 92; 26 -> 41; 27 -> 222; 28 -> 182; 29 -> 31; 30 -> 242; 31 -> 58
    32 -> 35; 33 -> 225; 34 -> 247; 35 -> 135; 36 -> 153; 37 -> 9; 38 -> 15; 39 -> 106
    40 -> 22; 41 -> 84; 42 -> 103; 43 -> 190; 44 -> 179; 45 -> 96; 46 -> 5; 47 -> 13
    48 -> 108; 49 -> 70; 50 -> 160; 51 -> 115; 52 -> 227; 53 -> 248; 54 -> 139; 55 -> 144
    56 -> 220; 57 -> 210; 58 -> 132; 59 -> 152; 60 -> 87; 61 -> 180; 62 -> 211; 63 -> 243
    64 -> 148; 65 -> 60; 66 -> 109; 67 -> 55; 68 -> 66; 69 -> 143; 70 -> 23; 71 -> 141
    72 -> 64; 73 -> 229; 74 -> 46; 75 -> 184; 76 -> 83; 77 -> 253; 78 -> 233; 79 -> 94
    80 -> 252; 81 -> 127; 82 -> 18; 83 -> 3; 84 -> 126; 85 -> 239; 86 -> 133; 87 -> 156
    88 -> 173; 89 -> 16; 90 -> 212; 91 -> 250; 92 -> 142; 93 -> 89; 94 -> 82; 95 -> 128
    96 -> 170; 97 -> 162; 98 -> 244; 99 -> 19; 100 -> 28; 101 -> 171; 102 -> 158; 103 -> 85
    104 -> 114; 105 -> 163; 106 -> 207; 107 -> 80; 108 -> 47; 109 -> 37; 110 -> 102; 111 -> 50
    112 -> 240; 113 -> 232; 114 -> 93; 115 -> 69; 116 -> 254; 117 -> 169; 118 -> 30; 119 -> 131
    120 -> 154; 121 -> 95; 122 -> 24; 123 -> 157; 124 -> 100; 125 -> 88; 126 -> 26; 127 -> 203
    128 -> 72; 129 -> 151; 130 -> 251; 131 -> 249; 132 -> 245; 133 -> 34; 134 -> 29; 135 -> 10
    136 -> 99; 137 -> 159; 138 -> 189; 139 -> 121; 140 -> 123; 141 -> 53; 142 -> 226; 143 -> 42
    144 -> 176; 145 -> 136; 146 -> 105; 147 -> 116; 148 -> 166; 149 -> 17; 150 -> 67; 151 -> 198
    152 -> 199; 153 -> 14; 154 -> 124; 155 -> 49; 156 -> 65; 157 -> 183; 158 -> 107; 159 -> 230
    160 -> 238; 161 -> 36; 162 -> 7; 163 -> 165; 164 -> 1; 165 -> 164; 166 -> 8; 167 -> 104
    168 -> 74; 169 -> 57; 170 -> 0; 171 -> 20; 172 -> 97; 173 -> 219; 174 -> 192; 175 -> 234
    176 -> 213; 177 -> 76; 178 -> 129; 179 -> 194; 180 -> 44; 181 -> 111; 182 -> 137; 183 -> 235
    184 -> 155; 185 -> 4; 186 -> 140; 187 -> 206; 188 -> 12; 189 -> 231; 190 -> 149; 191 -> 216
    192 -> 147; 193 -> 187; 194 -> 21; 195 -> 208; 196 -> 221; 197 -> 204; 198 -> 175; 199 -> 138
    200 -> 130; 201 -> 195; 202 -> 246; 203 -> 33; 204 -> 101; 205 -> 172; 206 -> 32; 207 -> 113
    208 -> 146; 209 -> 200; 210 -> 112; 211 -> 75; 212 -> 110; 213 -> 39; 214 -> 54; 215 -> 118
    216 -> 45; 217 -> 56; 218 -> 196; 219 -> 86; 220 -> 215; 221 -> 48; 222 -> 52; 223 -> 237
    224 -> 117; 225 -> 228; 226 -> 78; 227 -> 167; 228 -> 120; 229 -> 197; 230 -> 59; 231 -> 181
    232 -> 134; 233 -> 6; 234 -> 38; 235 -> 145; 236 -> 11; 237 -> 224; 238 -> 150; 239 -> 168
    240 -> 125; 241 -> 77; 242 -> 91; 243 -> 217; 244 -> 188; 245 -> 68; 246 -> 122; 247 -> 209
    248 -> 98; 249 -> 2; 250 -> 174; 251 -> 201; 252 -> 241; 253 -> 81; 254 -> 185
    else -> 205
  }

}
