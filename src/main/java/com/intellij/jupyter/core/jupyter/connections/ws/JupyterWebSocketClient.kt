/*
 * Opens a kernel websocket with `java.net.http`. Outgoing JSON goes out as a single text frame.
 * Incoming text fragments are joined into whole JSON messages for `onMessage`, and close events
 * are forwarded to `onClose`.
 */
package com.intellij.jupyter.core.jupyter.connections.ws

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import kotlinx.coroutines.future.await
import java.net.ProxySelector
import java.net.http.*
import java.util.concurrent.CompletionStage

class JupyterWebSocketClient private constructor(private val webSocket: WebSocket) : JupyterKernelCommunicationClient {
  override fun send(message: JupyterMessage) {
    // Sends the whole message as one final frame; `join` blocks the caller until the send
    // completes.
    webSocket.sendText(mapper.writeValueAsString(message.json), true).join()
  }

  override fun close() {
    // NORMAL_CLOSURE is the standard websocket code 1000; `join` waits until the close frame is
    // sent.
    webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
  }

  companion object {
    private val mapper = ObjectMapper()

    suspend fun create(
      request: HttpSession.Request,
      useSystemProxy: Boolean,
      onClose: (statusCode: Int, reason: String?, remote: Boolean) -> Unit,
      onMessage: (JupyterMessage) -> Unit,
    ): HttpSession.Response<JupyterKernelCommunicationClient> {
      // Each call builds its own `HttpClient`; the system proxy selector is set only when asked
      // for.
      val builder = HttpClient.newBuilder().apply { if (useSystemProxy) proxy(ProxySelector.getDefault()) }.build().newWebSocketBuilder()
      // Every request header is copied onto the opening handshake.
      request.headers.forEach { (name, value) -> builder.header(name, value) }
      val listener = object : WebSocket.Listener {
        // Collects the fragments of one message across `onText` calls until the last one arrives.
        val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
          text.append(data)
          // Only the last fragment triggers parsing; e.g. "{\"a\"" then ":1}" yields one message,
          // and the buffer is then emptied for the next.
          if (last) onMessage(JupyterMessage(mapper.readTree(text.toString()) as ObjectNode)).also { text.setLength(0) }
          // Asks for the next message; without this call, the websocket would deliver no further
          // messages.
          webSocket.request(1)
          // Returning null tells the websocket that `data` may be reused at once.
          return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String?): CompletionStage<*>? {
          // If output is still open, this side sent no close, so the close counts as remote.
          onClose(statusCode, reason, !webSocket.isOutputClosed)
          return null
        }
      }
      // Reports 101, the switching-protocols status, with no headers once the connection is open.
      return HttpSession.Response(101, emptyList(), JupyterWebSocketClient(builder.buildAsync(request.uri, listener).await()))
    }
  }
}
