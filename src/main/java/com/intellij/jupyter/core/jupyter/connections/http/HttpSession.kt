/*
 * Contract for a session with a Jupyter server: plain HTTP calls and websocket connections.
 * Requests are plain data, and responses carry status, headers and a typed body. The session is a
 * `Disposable`, so its owner ends it through disposal.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.Disposable
import java.io.*
import java.net.URI

interface HttpSession : Disposable {
  var baseURI: URI
  val xsrfToken: String?

  fun setBaseHeaders(headers: List<Pair<String, String>>)

  /**
   * Returns the URI the response came from along with the response, whose body is a raw stream.
   */
  suspend fun executeAsync(request: Request): Pair<URI, Response<InputStream>>?

  suspend fun createWebSocketClient(
    request: Request,
    onMessage: (JupyterMessage) -> Unit,
    onClose: (statusCode: Int, reason: String?, remote: Boolean) -> Unit,
  ): Pair<Request, Response<JupyterKernelCommunicationClient>>?

  enum class Method { GET, POST, PUT, PATCH, DELETE }

  /**
   * By default a request may interact with the UI.
   */
  data class RequestContext(val mayInteractUi: Boolean = true)

  data class Request(
    val method: Method,
    val uri: URI,
    val headers: List<Pair<String, String>> = emptyList(),
    val body: InputStream? = null,
    val context: RequestContext = RequestContext(),
  )

  /**
   * The body type varies: an `InputStream` for plain calls, and a kernel client for websocket
   * connections.
   */
  class Response<T>(val statusCode: Int, val headers: List<Pair<String, String>>, val body: T)
}

fun unhandledResponseError(message: String, request: HttpSession.Request, response: HttpSession.Response<*>?): IOException =
  IOException("$message ${request.method} ${request.uri} ${response?.statusCode ?: ""}".trim())
