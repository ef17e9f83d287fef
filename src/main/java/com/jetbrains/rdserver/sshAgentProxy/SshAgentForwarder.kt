package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

/**
 * Owns one local agent endpoint and one forwarding thread, both tied to the given lifetime.
 * start() must be called once before clients can connect.
 */
class SshAgentForwarder(
  val lifetime: Lifetime,
  private val sshRemoteAgentProxy: SshAgentConnection,
  // Reused as the IPC key unless an IPC with this key already exists
  private val ipcKeyToReuse: String?,
) {

  companion object {
    /**
     * Encoded entries indexed by the slot that decryptString computes; the 34 slots match the size
     * of the decoded cache below.
     */
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Lazily filled cache parallel to encryptedStrings, so each slot is decoded at most once and
     * later calls return the cached string.
     */
    private val decryptedStrings = arrayOfNulls<String>(34)

    private val logger = Logger.getInstance(SshAgentForwarder::class.java)

    /**
     * Chosen once when the companion is initialized, so on an OS that is neither Unix nor Windows,
     * first use of the class fails with an error.
     */
    val ipcFactory: SshAgentIpcFactory = run {
      if (SystemInfoRt.isUnix) {
        UnixDomainSocketAgentIpcFactory()
      }
      else if (SystemInfoRt.isWindows) {
        WindowsNamedPipeSshAgentIpcFactory()
      }
      else {
        error(decryptString(-1154988840 - 25248, -1154988840 - 49762, 60066272665077L.toInt()))
      }
    }

    // Unpacks the encoded string table that backs decryptString
    private fun decodeStringTable(): Array<String?> {
      // Works through the blob in chunks, starting with 8 characters; after each chunk, the
      // character just past it gives the next chunk's length. When the first blob runs out, it
      // switches to a second blob with chunk length 16 and a different key, and stops after that
      // one.
      val table = arrayOfNulls<String>(34)
      var count = 0
      var blob = ""
      var key = 63
      var chunkLength = 8
      var offset = -1
      var lastBlob = false
      while (true) {
        // An empty blob ends decoding at once and returns whatever slots are filled so far,
        // leaving the rest null.
        if (blob.isEmpty()) return table
        // Steps past the length character; at the start, offset is -1, so this moves it to 0.
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        for (index in chars.indices) {
          // The mask repeats every 7 characters, and each character is XORed with key xor mask for
          // its position.
          val mask = when (index % 7) {
            0 -> 84
            1 -> 86
            2 -> 47
            3 -> 116
            4 -> 118
            5 -> 81
            else -> 40
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        offset += chunkLength
        // If characters remain, the one at offset is the next chunk's length, and the following
        // increment of offset skips it.
        if (offset < blob.length) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        blob = ""
        chunkLength = 16
        offset = -1
        key = 37
        lastBlob = true
      }
      return table
    }

    // Decodes one table entry on first use and caches it
    private fun decryptString(index: Int, keyBits: Int, seed: Int): String {
      // Only the low 16 bits of index xor seed xor the constant pick the slot, so a slot outside
      // the table's 34 entries falls through to getOrNull below.
      val slot = (index xor seed xor 0xffffbfec.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        // A slot out of range, or one the table left null, gives an empty string and caches
        // nothing.
        val chars = encryptedStrings.getOrNull(slot)?.toCharArray() ?: return ""
        // The first character's low byte picks a base value from a fixed permutation of 0..255; a
        // low byte of 255 takes the else branch.
        val base = when (chars[0].code and 0xff) {
          0 -> 253
          1 -> 171
          2 -> 132
          3 -> 77
          4 -> 222
          5 -> 206
          6 -> 217
          7 -> 180
          8 -> 151
          9 -> 62
          10 -> 251
          11 -> 129
          12 -> 252
          13 -> 237
          14 -> 79
          15 -> 155
          16 -> 7
          17 -> 249
          18 -> 36
          19 -> 75
          20 -> 123
          21 -> 41
          22 -> 4
          23 -> 124
          24 -> 45
          25 -> 21
          26 -> 52
          27 -> 117
          28 -> 68
          29 -> 228
          30 -> 109
          31 -> 35
          32 -> 225
          33 -> 101
          34 -> 139
          35 -> 195
          36 -> 247
          37 -> 209
          38 -> 118
          39 -> 210
          40 -> 70
          41 -> 107
          42 -> 214
          43 -> 164
          44 -> 178
          45 -> 64
          46 -> 205
          47 -> 241
          48 -> 38
          49 -> 238
          50 -> 42
          51 -> 248
          52 -> 240
          53 -> 230
          54 -> 159
          55 -> 20
          56 -> 98
          57 -> 161
          58 -> 144
          59 -> 121
          60 -> 176
          61 -> 81
          62 -> 96
          63 -> 213
          64 -> 61
          65 -> 125
          66 -> 102
          67 -> 108
          68 -> 200
          69 -> 37
          70 -> 53
          71 -> 113
          72 -> 184
          73 -> 11
          74 -> 194
          75 -> 55
          76 -> 208
          77 -> 1
          78 -> 25
          79 -> 156
          80 -> 148
          81 -> 33
          82 -> 82
          83 -> 126
          84 -> 201
          85 -> 9
          86 -> 202
          87 -> 39
          88 -> 90
          89 -> 212
          90 -> 145
          91 -> 74
          92 -> 189
          93 -> 0
          94 -> 89
          95 -> 114
          96 -> 94
          97 -> 224
          98 -> 13
          99 -> 100
          100 -> 158
          101 -> 15
          102 -> 234
          103 -> 183
          104 -> 196
          105 -> 215
          106 -> 250
          107 -> 97
          108 -> 203
          109 -> 149
          110 -> 163
          111 -> 233
          112 -> 179
          113 -> 105
          114 -> 119
          115 -> 76
          116 -> 211
          117 -> 165
          118 -> 168
          119 -> 6
          120 -> 181
          121 -> 197
          122 -> 34
          123 -> 177
          124 -> 122
          125 -> 83
          126 -> 66
          127 -> 186
          128 -> 188
          129 -> 59
          130 -> 221
          131 -> 239
          132 -> 146
          133 -> 231
          134 -> 141
          135 -> 110
          136 -> 111
          137 -> 223
          138 -> 24
          139 -> 162
          140 -> 73
          141 -> 226
          142 -> 199
          143 -> 244
          144 -> 245
          145 -> 142
          146 -> 152
          147 -> 254
          148 -> 56
          149 -> 133
          150 -> 255
          151 -> 51
          152 -> 185
          153 -> 104
          154 -> 57
          155 -> 50
          156 -> 150
          157 -> 128
          158 -> 182
          159 -> 135
          160 -> 28
          161 -> 160
          162 -> 58
          163 -> 130
          164 -> 116
          165 -> 60
          166 -> 5
          167 -> 40
          168 -> 170
          169 -> 147
          170 -> 31
          171 -> 174
          172 -> 112
          173 -> 167
          174 -> 49
          175 -> 229
          176 -> 204
          177 -> 14
          178 -> 91
          179 -> 2
          180 -> 193
          181 -> 43
          182 -> 236
          183 -> 140
          184 -> 69
          185 -> 246
          186 -> 99
          187 -> 192
          188 -> 127
          189 -> 190
          190 -> 54
          191 -> 78
          192 -> 227
          193 -> 134
          194 -> 106
          195 -> 131
          196 -> 143
          197 -> 84
          198 -> 87
          199 -> 138
          200 -> 198
          201 -> 19
          202 -> 16
          203 -> 187
          204 -> 219
          205 -> 63
          206 -> 27
          207 -> 137
          208 -> 154
          209 -> 12
          210 -> 86
          211 -> 173
          212 -> 232
          213 -> 235
          214 -> 72
          215 -> 92
          216 -> 220
          217 -> 65
          218 -> 207
          219 -> 85
          220 -> 26
          221 -> 120
          222 -> 157
          223 -> 32
          224 -> 10
          225 -> 242
          226 -> 172
          227 -> 8
          228 -> 29
          229 -> 166
          230 -> 80
          231 -> 67
          232 -> 175
          233 -> 218
          234 -> 95
          235 -> 88
          236 -> 18
          237 -> 191
          238 -> 169
          239 -> 44
          240 -> 46
          241 -> 103
          242 -> 93
          243 -> 3
          244 -> 23
          245 -> 115
          246 -> 71
          247 -> 47
          248 -> 17
          249 -> 30
          250 -> 216
          251 -> 136
          252 -> 48
          253 -> 243
          254 -> 153
          else -> 22
        }
        val mixed = keyBits xor seed
        // Key bytes come from keyBits xor seed minus base, wrapped into 0..255; for example, a low
        // byte of 10 with base 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key uses the second byte of the mix, bits 8 to 15, wrapped into 0..255
        // the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each use their own running key, so the two halves of the string
        // are decoded independently.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the key right by 3 within 8 bits and XORs in the decoded character; for
            // example, key 1 rotates to 32, and with decoded code 65 the next key is 97.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      // Non-null here because the branch above either filled the slot or returned early.
      return decryptedStrings[slot]!!
    }
  }

  init {
    // Ties the endpoint to the lifetime: closing it ends the forwarding loop, and a failure to
    // close is logged instead of thrown from the termination callback.
    lifetime.onTermination {
      runCatching { close() }.getOrLogException(logger)
    }
  }


  /** An IPC key to create a local imitation of an SSH Agent */
  val ipcKey: String by lazy {
    // Uses a freshly generated key when no key is given or the given one is already taken, so the
    // forwarder never creates an endpoint under a key that exists.
    if (ipcKeyToReuse == null || ipcFactory.exists(ipcKeyToReuse))
      ipcFactory.generateKey()
    else
      ipcKeyToReuse
  }

  /**
   * Created on first access, either by the forwarding thread's open() or by close(), using ipcKey,
   * which is fixed from then on.
   */
  private val agentIpc: SshAgentIpc
    by lazy { ipcFactory.create(key = ipcKey) }

  @get:TestOnly
  val sshAgentIpc: SshAgentIpc
    get() = agentIpc

  /**
   * Built unstarted so start() controls when forwarding begins. As a daemon thread, it does not
   * keep the JVM alive, and the catch keeps any escaping throwable in the log instead of the
   * thread's default handler.
   */
  private val forwardingThread: Thread = thread(start = false, isDaemon = true, name = decryptString(957597420 + 17661, 957597420 + 30687, 18325667820551L.toInt())) {
    try {
      startForwarding()
    }
    catch (t: Throwable) {
      logger.error(decryptString(859032780 + 43607, 859032780 + 28713, 108142122485968L.toInt()), t)
    }
  }

  /**
   * Lets start() suspend until the endpoint is open, or rethrow the reason it could not be opened.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  private fun startForwarding() {
    // Passed as the third argument to every decryptString call in this method.
    val seed = 96859651165719L.toInt()
    try {
      try {
        agentIpc.open()
        // Completed only after open() succeeds, so a caller resuming from start() can rely on the
        // endpoint existing.
        agentStarted.complete(Unit)
        logger.info(decryptString(451274010 + 36062, -451274010 - 8571, seed))
        // Checked before each accept, so the loop also ends once close() or lifetime termination
        // shuts the endpoint.
        while (lifetime.isAlive && agentIpc.isOpen()) {
          try {
            // use closes each client's streams after its session, whether the session ends
            // normally or by exception.
            agentIpc.accept().use { acceptedIpc ->
              logger.info(decryptString(451274010 + 36069, 451274010 + 16320, seed))
              try {
                // Any failure other than a closed channel is logged and the loop goes on to accept
                // the next client.
                acceptedIpc.processAcceptedIPC()
              }
              catch (e: ClosedChannelException) {
                // Rethrown so that the accept loop stops
                throw e
              }
              catch (t: Throwable) {
                logger.error(decryptString(451274010 + 36068, -451274010 - 37639, seed), t)
              }
            }
          }
          catch (e: ClosedChannelException) {
            logger.info(decryptString(451274010 + 36067, 451274010 + 11558, seed) + agentIpc.key +
                        decryptString(451274010 + 36066, 451274010 + 37123, seed) + e.message)
            // A closed channel means the endpoint itself is gone, so no further accepts are
            // attempted.
            break
          }

        }
      }
      catch (e: IOException) {
        logger.error(decryptString(451274010 + 36054, 451274010 + 17351, seed), e)
        // Failing the deferred makes a suspended start() throw instead of waiting forever.
        agentStarted.completeExceptionally(e)
      }
      catch (t: Throwable) {
        logger.error(decryptString(451274010 + 36058, -451274010 - 38098, seed), t)
        agentStarted.completeExceptionally(t)
      }
    }
    finally {
      // Runs on every exit path, including a normal loop end, so the endpoint is always closed and
      // cleaned up once the thread finishes.
      try {
        agentIpc.close()
      }
      catch (e: IOException) {
        logger.error(decryptString(451274010 + 36061, -451274010 - 26861, seed), e)
      }
      logger.trace(decryptString(451274010 + 36060, -451274010 - 23362, seed) + agentIpc.key)
      try {
        // Cleanup failures are logged only as warnings, since the thread is ending anyway.
        agentIpc.cleanup()
      }
      catch (t: Throwable) {
        logger.warn(decryptString(451274010 + 36059, -451274010 - 15453, seed) + t.message)
      }
    }
  }

  /**
   * Handles communication with the SSH Agent client until the connection is closed.
   */
  private fun SshAgentIpc.Streams.processAcceptedIPC() {
    val seed = 100649925744999L.toInt()

    // Closing these wrappers also closes the client's underlying streams.
    DataInputStream(inputStream).use { incomingMessageStream ->
      DataOutputStream(outputStream).use { dataOutputStream ->
        try {
          while (true) {
            // Every message is a 4-byte big-endian length followed by that many bytes, and one
            // reply is written per message before the next is read.
            val msgSize = incomingMessageStream.readInt() // data is wrapped into chunks
            if (logger.isTraceEnabled) logger.trace(decryptString(-1662098670 - 48247, 1662098670 + 39598, seed) + msgSize)
            val msgAllBytes = incomingMessageStream.readNBytes(msgSize) // the actual readNBytes is not guaranteed to read the requested amount of bytes, so we re-check bytes in the inner DataInputStream
            // Parsing reads from a separate stream over just this message's bytes, so a short or
            // malformed body throws EOFException. That ends the session through the handler below
            // instead of misaligning the next message.
            DataInputStream(msgAllBytes.inputStream()).use { messageStream ->
              processIncomingMessage(messageStream, dataOutputStream)
            }
          }
        }
        catch (e: EOFException) {
          // EOF on the length read is the normal way a client disconnects.
          logger.info(decryptString(-1662098670 - 48248, 1662098670 + 36619, seed))
        }
        catch (e: ClosedChannelException) {
          // Rethrown so that the accept loop stops
          logger.info(decryptString(-1662098670 - 48249, -1662098670 - 52804, seed))
          throw e
        }
        catch (t: Throwable) {
          // Other errors, including failures from the remote sign call, end only this client's
          // session, and the accept loop continues.
          logger.error(decryptString(-1662098670 - 48250, -1662098670 - 37718, seed), t)
        }
      }
    }
  }

  /**
   * Processes an incoming SSH Agent Protocol message
   */
  private fun processIncomingMessage(
    incomingMessageStream: DataInputStream,
    dataOutputStream: DataOutputStream,
  ) {
    val seed = 99731865558212L.toInt()
    val code = incomingMessageStream.readByte()
    // The reply is built in memory first so its length can be written before its body.
    val responseMessageBytes = ByteArrayOutputStream()
    val out = DataOutputStream(responseMessageBytes)

    if (code == SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value) {
      // Extensions are not implemented yet
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48942, 1570087530 - 45391, seed))
      val extensionName = incomingMessageStream.readUTF()
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48941, 1570087530 - 61850, seed) + extensionName)
      // Every extension request gets a one-byte failure reply.
      out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
    }
    else if (code == SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48940, -1570087530 + 43356, seed))

      // If the remote lookup fails, the reply lists zero identities instead of failing.
      val identities = try {
        sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
      }
      catch (t: Throwable) {
        logger.warn(decryptString(1570087530 - 48939, 1570087530 - 44724, seed), t)
        listOf()
      }
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48954, 1570087530 - 49902, seed))
      out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
      // Reply layout is the answer code, then the identity count, then for each identity a
      // length-prefixed key blob and a length-prefixed comment; one identity with a 33-byte key
      // and 5-byte comment gives 1 + 4 + 37 + 9 = 51 bytes.
      out.writeInt(identities.size)
      for ((publicKey, comment) in identities) {
        out.writeInt(publicKey.size)
        out.write(publicKey)
        out.writeInt(comment.size)
        out.write(comment)
      }
    }
    else if (code == SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value) {
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48953, -1570087530 + 56361, seed))

      // The SSH_AGENTC_SIGN_REQUEST message has the following layout:
      // string    key blob
      // string    data
      // uint32    flags

      val publicKeySize = incomingMessageStream.readInt()
      val publicKey = incomingMessageStream.readNBytes(publicKeySize)
      val dataSize = incomingMessageStream.readInt()
      val data = incomingMessageStream.readNBytes(dataSize)
      // Flags are read as a signed int and reinterpreted unsigned, so a high bit set stays a large
      // positive value.
      val flags = incomingMessageStream.readInt().toUInt()

      // Exceptions from this call are not caught here and end the client session in
      // processAcceptedIPC.
      val signResponse = sshRemoteAgentProxy.sign(SignRequestArg(publicKey, data, flags, agentIpc.requesterProcessInfo, null))
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48952, 1570087530 - 57441, seed))
      // A success reply carries the response code followed by the signature as a length-prefixed
      // blob.
      if (signResponse is SuccessSignRequestResult) {
        if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48951, 1569956460 + 57124, seed))
        out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
        out.writeInt(signResponse.signature.size)
        out.write(signResponse.signature)
      }
      else if (signResponse is FailureSignRequestResult) {
        if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48950, -1570087530 + 42382, seed))
        out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
      }


    }
    else {
      if (logger.isTraceEnabled) logger.trace(decryptString(1570087530 - 48949, -1570087530 + 63559, seed) + code)
      // Any unrecognized message code gets a plain failure reply.
      out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
    }

    val rawResponse = responseMessageBytes.toByteArray()
    // A one-byte failure reply is framed as length 1 plus the byte, 5 bytes in total.
    dataOutputStream.writeInt(rawResponse.size)
    dataOutputStream.write(rawResponse)
  }

  suspend fun start() {
    // Rejects a second start while the thread is still running; a start after the thread has ended
    // passes this check, but Thread.start then throws IllegalThreadStateException.
    if (forwardingThread.isAlive) {
      throw IllegalArgumentException(decryptString(1918733730 - 61473, -1918733730 + 63957, 119514136257139L.toInt()))
    }

    forwardingThread.start()
    // Returns once the endpoint is open and rethrows the open failure otherwise.
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Waits at most timeoutMs for the forwarding thread to end; as with Thread.join, 0 waits with
    // no limit.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive() = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    // Closing the endpoint stops the accept loop, and the forwarding thread's finally block then
    // runs cleanup.
    agentIpc.close()
  }
}
