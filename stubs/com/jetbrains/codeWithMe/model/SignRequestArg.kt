// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

class SignRequestArg(
  val publicKey: ByteArray,
  val data: ByteArray,
  val flags: UInt,
  val requesterProcessInfo: RequesterProcessInfo?,
  val extraInfo: String?,
)
