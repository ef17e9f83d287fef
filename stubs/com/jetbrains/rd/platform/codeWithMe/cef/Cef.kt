// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

/** The body's elements joined, or null when there is no body. */
fun CefPostData?.asByteArray(): ByteArray? =
  this?.elements?.fold(ByteArray(0)) { all, element -> all + element }
