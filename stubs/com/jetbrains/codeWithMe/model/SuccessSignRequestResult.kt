// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.codeWithMe.model

/** [signature]: the signature blob in the SSH wire format. */
class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()
