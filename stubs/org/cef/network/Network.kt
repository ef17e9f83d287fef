// Stand-in for the host platform (plain; see README).
package org.cef.network

/** A request the browser makes: set up by the host. */
class CefRequest(
  val url: String,
  private val method: String = "GET",
  private val headers: Map<String, String> = emptyMap(),
  private val postData: CefPostData? = null,
) {
  fun getMethod(): String = method
  fun getHeaderMap(headerMap: MutableMap<String, String>) { headerMap.putAll(headers) }
  fun getPostData(): CefPostData? = postData
}

/** A request's body, in elements. */
class CefPostData(val elements: List<ByteArray>)

/** The answer's head, filled by a resource handler. */
class CefResponse {
  var status: Int = 0
  var mimeType: String? = null
  val headers = LinkedHashMap<String, String>()

  fun setHeaderByName(name: String, value: String, overwrite: Boolean) {
    if (overwrite || name !in headers) headers[name] = value
  }
}
