/*
 * Answers a CEF resource request by replaying it through a java.net URLConnection and streaming
 * the result back. processRequest must run first: it opens and configures the one lateinit
 * connection that getResponseHeaders, readResponse and cancel then read.
 */
package com.jetbrains.rdserver.cef

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.cef.asByteArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import org.cef.callback.CefCallback
import org.cef.handler.CefResourceHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

private val LOG = Logger.getInstance(BackendDefaultCefResourceHandler::class.java)

/**
 * Default CEF resource handler that performs the request through a [URLConnection].
 * The handler takes no locks around the shared ``connection`` variable.
 */
class BackendDefaultCefResourceHandler : CefResourceHandler {
  private lateinit var connection: URLConnection

  override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
    try {
      connection = URL(request.url).openConnection()

      // CEF fills the empty map, and each entry becomes a request property on the new connection.
      HashMap<String, String>().also { request.getHeaderMap(it) }.forEach { (name, value) -> connection.setRequestProperty(name, value) }

      (connection as? HttpURLConnection)?.apply {
        // Redirect responses go back to CEF as they are instead of being followed here.
        instanceFollowRedirects = false
        requestMethod = request.getMethod()

        request.getPostData().asByteArray()?.let {
          doOutput = true
          outputStream.buffered().use { output -> output.write(it) }
        }
      }

      // An IOException anywhere above skips Continue and makes the method return false.
      callback.Continue()
      return true
    }
    catch (e: IOException) {
      LOG.debug("Failed to perform request ${request.url}", e)
    }
    return false
  }

  override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
    // The null key holds the status line, so it is skipped; repeated values are joined into one
    // comma-separated string.
    connection.headerFields.forEach { (key, value) ->
      if (key != null) response.setHeaderByName(key, value.joinToString(), true)
    }
    // Non-HTTP connections report 200, and a failed read of the code gives -1.
    response.status = (connection as? HttpURLConnection)?.let {
      try {
        it.responseCode
      }
      catch (e: IOException) {
        LOG.debug("Failed to get response code", e)
        -1
      }
    } ?: HttpURLConnection.HTTP_OK
    // Parameters after the first ';' are cut, so "text/html; charset=UTF-8" becomes "text/html".
    response.mimeType = connection.contentType?.let {
      val charsetIndex = it.indexOf(';')
      if (charsetIndex >= 0) it.substring(0, charsetIndex) else it
    }
    // contentLength is -1 when the length is unknown.
    responseLength.set(connection.contentLength)
  }

  override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
    val readOutput = try {
      connection.getInputStream().read(dataOut, 0, bytesToRead)
    }
    catch (e: IOException) {
      LOG.debug("Failed to read response", e)
      -1
    }
    // End of stream gives -1, so any count of zero or less ends the body.
    if (readOutput > 0) {
      bytesRead.set(readOutput)
      return true
    }
    return false
  }

  override fun cancel() {
    // nothing to close if no request was started
    if (!::connection.isInitialized) return
    try {
      connection.inputStream.close()
    }
    catch (ignore: IOException) {
    }
  }
}
