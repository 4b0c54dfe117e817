/*
 * Runs DefaultHttpSession against local servers on free ports: a plain HTTP server, a throwaway
 * HTTPS server with a self-signed certificate, and a WebSocket server. The HTTP server logs each
 * request's headers and body and hands out a numbered _xsrf cookie. Requests go through execute,
 * which blocks on executeAsync and unwraps the pair of final URI and response. The log and the
 * cookie counter live in the test instance, and JUnit builds a new instance per test method, so
 * each test starts with an empty log and its first response sets token-1.
 */
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.http.*
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession.*
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.ssl.*
import com.sun.net.httpserver.*
import kotlinx.coroutines.runBlocking
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.*
import org.junit.Test
import java.net.*
import java.nio.file.*
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import javax.net.ssl.*

class HttpSessionTest {
  // One entry per request that reaches the server, in arrival order, as "METHOD [X-Base, X-Req,
  // X-XSRFToken] body", with null for a missing header.
  private val received = LinkedBlockingQueue<String>()
  // Port 0 lets the system pick a free port, which is read back through server.address.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") {
      val headers = listOf("X-Base", "X-Req", "X-XSRFToken").map(it.requestHeaders::getFirst)
      received += "${it.requestMethod} $headers ${it.requestBody.readAllBytes().decodeToString()}"
      // The cookie number is the log size after this request was added, so the first response sets
      // _xsrf=token-1 and the second sets token-2.
      it.responseHeaders.add("Set-Cookie", "_xsrf=token-${received.size}; Path=/")
      it.responseHeaders.add("Location", "/final")
      // Only /moved answers 302. Every other path gets 200, so its Location header comes back as
      // is rather than being followed. The -1 length sends no body.
      it.sendResponseHeaders(if (it.requestURI.path == "/moved") 302 else 200, -1)
      it.close()
    }
    start()
  }
  private val base = URI("http://127.0.0.1:${server.address.port}/")
  // Every request from this session should carry X-Base: b, as the asserts below check.
  private val session = DefaultHttpSession(base, false).apply { setBaseHeaders(listOf("X-Base" to "b")) }

  // Blocks until the call ends and fails on a null result; the pair is the final URI and the
  // response.
  private fun execute(request: Request, session: HttpSession = this.session) = runBlocking { session.executeAsync(request)!! }

  @Test
  fun requestsCarryHeadersCookiesAndFollowRedirects() {
    for (method in Method.values()) {
      // GET and DELETE are sent without a body.
      val body = "body".byteInputStream().takeIf { method != Method.GET && method != Method.DELETE }
      val (uri, response) = execute(Request(method, base.resolve("api"), listOf("X-Req" to "r"), body))
      // The Location header is read under the lowercase key location.
      assertEquals(listOf(base.resolve("api"), 200, "/final"), listOf(uri, response.statusCode, response.headers.toMap()["location"]))
    }
    // The asserts rely on Method listing GET first and POST second. The GET has no token yet and
    // an empty body, hence the trailing space. The POST carries the token-1 cookie from the GET's
    // response, copied into X-XSRFToken.
    assertEquals("GET [b, r, null] ", received.poll())
    assertEquals("POST [b, r, token-1] body", received.poll())
    // The 302 from /moved is followed, and the pair reports the URI where the request ended.
    assertEquals(base.resolve("final"), execute(Request(Method.GET, base.resolve("moved"))).first)
    Disposer.dispose(session)
    // A disposed session refuses new requests with IllegalStateException.
    assertThrows(IllegalStateException::class.java) { execute(Request(Method.GET, base)) }
  }

  @Test
  fun untrustedCertificatesAreRejectedWithoutUi() {
    val store = Files.createTempDirectory("tls").resolve("keys.p12")
    ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", "$store",
                   "-storepass", "secret", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keyalg", "RSA").start().waitFor()
    // The store password also unlocks the key.
    val keys = KeyManagerFactory.getInstance("SunX509").apply { init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray()) }
    val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      // Null trust managers and a null random source leave both to the JDK defaults.
      httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
      createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
      start()
    }
    val uri = URI("https://127.0.0.1:${https.address.port}/")
    val trustManager = CertificateManager.getInstance().trustManager
    // userAccepts answers true, yet the two requests below that may not use the UI must still
    // fail.
    trustManager.userAccepts = { true }
    val noUi = Request(Method.GET, uri, context = RequestContext(mayInteractUi = false))
    val error = assertThrows(SSLException::class.java) { execute(noUi, DefaultHttpSession(uri, false)) }
    // Coroutines may rethrow a copy of the error with the original as its cause
    assertEquals("GET $uri", generateSequence<Throwable>(error) { it.cause }.flatMap { it.suppressed.asList() }.single().message)
    // The lower-level call, made with an Apache fluent request, must fail the same way.
    assertThrows(SSLException::class.java) { DefaultHttpSession(uri, false).executeAsyncRequest(noUi, org.apache.http.client.fluent.Request.Get(uri)) }
    // The refused requests leave the manager's strategy at ASK_USER.
    assertEquals(UntrustedCertificateStrategy.ASK_USER, trustManager.myUntrustedCertificateStrategy.get())
    // With the default request context, the same server answers 204.
    assertEquals(204, execute(Request(Method.GET, uri), DefaultHttpSession(uri, false)).second.statusCode)
  }

  @Test
  fun kernelWebSocket() {
    val handshakes = LinkedBlockingQueue<ClientHandshake>()
    val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
      // Each new connection first receives a status message, and its handshake is kept for the
      // header checks.
      override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = conn.send("""{"msg_type":"status"}""").also { handshakes += handshake }
      // Any text from the client ends the connection with code 1000 and that text as the reason,
      // so the test can read back what the client sent.
      override fun onMessage(conn: WebSocket, message: String) = conn.close(1000, message)
      override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {}
      override fun onError(conn: WebSocket?, ex: Exception) {}
      override fun onStart() {}
    }
    ws.start()
    // The port stays 0 until the server thread has bound it.
    waitFor { ws.port != 0 }
    // This plain request makes the session hold the token-1 cookie before the socket opens.
    execute(Request(Method.GET, base))

    val messages = LinkedBlockingQueue<Any>()
    val client = runBlocking {
      // Messages and close events land in one queue, and a close is stored as [code, reason,
      // remote].
      session.createWebSocketClient(Request(Method.GET, URI("ws://127.0.0.1:${ws.port}/")), { messages += it },
                                    { code, reason, remote -> messages.add(listOf(code, reason, remote)) })!!.second.body
    }
    // The handshake carries the base header, the XSRF token and cookie from the earlier response,
    // and an Origin equal to the session's base URI rather than the socket URI.
    assertEquals(listOf("b", "token-1", "_xsrf=token-1", "$base"),
                 listOf("X-Base", "X-XSRFToken", "Cookie", "Origin").map(handshakes.poll(5, SECONDS)::getFieldValue))
    assertEquals(JupyterMessage(ObjectMapper().createObjectNode().put("msg_type", "status")), messages.poll(5, SECONDS))
    client.send(JupyterMessage(ObjectMapper().readTree("""{"a":1}""") as ObjectNode))
    // remote is true because the server closed the connection.
    assertEquals(listOf(1000, """{"a":1}""", true), messages.poll(5, SECONDS))
    ws.stop()
  }
}
