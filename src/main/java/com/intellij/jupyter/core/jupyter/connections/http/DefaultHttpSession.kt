/*
 * Sends a Jupyter server's HTTP requests through Apache HttpClient and prepares the headers for
 * its WebSocket connections, with both kinds sharing one cookie store. executeAsync builds a
 * fluent Request with the base headers, the per-request headers and the XSRF token from the cookie
 * store. It then runs the request on the IO dispatcher through httpRequestsExecutor. That executor
 * lazily builds the client on first use with the SSL wrapper, timeouts, an optional IDE proxy and
 * a redirect hook. The redirect hook records the redirect context in a thread-local, which is
 * cleared after every request.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterKernelCommunicationClient
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClient
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.util.Disposer
import com.intellij.util.net.IdeHttpClientHelpers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.http.HttpRequest
import org.apache.http.HttpResponse
import org.apache.http.client.config.CookieSpecs
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.fluent.Executor
import org.apache.http.client.fluent.Request
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.BasicCookieStore
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.client.LaxRedirectStrategy
import org.apache.http.protocol.HttpContext
import java.io.InputStream
import java.net.URI

class DefaultHttpSession(
  override var baseURI: URI,
  val useSystemProxy: Boolean
) : HttpSession {
  companion object {
    private const val XSRF_COOKIE_NAME: String = "_xsrf"
    private const val XSRF_HEADER_NAME: String = "X-XSRFToken"
    /**
     * Milliseconds; used as the connect, socket and connection-request timeout alike.
     */
    private const val CONNECTION_TIMEOUT: Int = 10000
  }

  /**
   * Filled by responses through the executor and read back for the XSRF token and the WebSocket
   * Cookie header.
   */
  private val cookieStore = BasicCookieStore()
  /**
   * Replaced as a whole by setBaseHeaders and sent ahead of each request's own headers.
   */
  private var defaultHeaders = emptyList<Pair<String, String>>()
  /**
   * Holds the HttpContext of the latest redirect on the current thread, set by the redirect
   * strategy.
   */
  internal val lastRedirectContext = ThreadLocal.withInitial<HttpContext?> { null }

  override val xsrfToken: String?
    get() {
      // Takes the first "_xsrf" cookie; null when there is none, so no XSRF header is sent.
      return cookieStore.cookies.firstOrNull { it.name == XSRF_COOKIE_NAME }?.value
    }

  override fun setBaseHeaders(headers: List<Pair<String, String>>) {
    defaultHeaders = headers
  }

  override suspend fun executeAsync(request: HttpSession.Request): Pair<URI, HttpSession.Response<InputStream>>? {
    checkCanceled()
    val httpRequest = when (request.method) {
      HttpSession.Method.GET -> Request.Get(request.uri)
      HttpSession.Method.POST -> Request.Post(request.uri)
      HttpSession.Method.PUT -> Request.Put(request.uri)
      HttpSession.Method.PATCH -> Request.Patch(request.uri)
      HttpSession.Method.DELETE -> Request.Delete(request.uri)
    }

    // addHeader appends, so a name present in both lists is sent twice, defaults first.
    defaultHeaders.forEach {
      httpRequest.addHeader(it.first, it.second)
    }
    request.headers.forEach {
      httpRequest.addHeader(it.first, it.second)
    }

    xsrfToken?.let {
      httpRequest.addHeader(XSRF_HEADER_NAME, it)
    }

    val body = request.body
    if (body != null) {
      httpRequest.bodyStream(body)
    }

    // The blocking Apache call runs on the IO dispatcher; the finally clears the thread-local even
    // on failure, so a pooled IO thread doesn't keep a stale redirect context.
    return withContext(Dispatchers.IO) {
      try {
        executeAsyncRequest(request, httpRequest)
      }
      finally {
        lastRedirectContext.remove()
      }
    }
  }

  override suspend fun createWebSocketClient(
    request: HttpSession.Request,
    onMessage: (JupyterMessage) -> Unit,
    onClose: (statusCode: Int, reason: String?, remote: Boolean) -> Unit
  ): Pair<HttpSession.Request, HttpSession.Response<JupyterKernelCommunicationClient>>? {
    val headersWithDefaultHeaders = defaultHeaders + request.headers

    // listOfNotNull drops only the XSRF pair when there is no token. Cookie is always sent, e.g.
    // cookies _xsrf=a and u=b give "_xsrf=a; u=b", or an empty value with no cookies.
    val headers = headersWithDefaultHeaders + listOfNotNull(
      xsrfToken?.let { XSRF_HEADER_NAME to it },
      "Cookie" to cookieStore.cookies.joinToString(separator = "; ") { it.name + "=" + it.value },
      "origin" to baseURI.toString(),
    )

    val newRequest = request.copy(headers = headers)
    val response = JupyterWebSocketClient.create(newRequest, useSystemProxy, onClose, onMessage)
    // Returns the caller's request, not newRequest with the added headers.
    return request to response
  }

  /**
   * The client is registered as a child of this session in createHttpClient, so Disposer closes it
   * when the session is disposed.
   */
  override fun dispose() {
  }

  private fun createHttpClient(): CloseableHttpClient {
    val httpClientBuilder = HttpClients.custom()

    // The SSL wrapper configures the builder before the request config, proxy and redirect
    // settings are applied.
    JupyterSSLWrapper.getInstance().wrapApacheHttpBuilder(httpClientBuilder)

    return httpClientBuilder.setDefaultRequestConfig(createDefaultRequestConfig())
      .initProxyIfRequired()
      .setRedirectStrategy(object : LaxRedirectStrategy() {
        override fun getRedirect(request: HttpRequest, response: HttpResponse, context: HttpContext): HttpUriRequest {
          lastRedirectContext.set(context)
          return super.getRedirect(request, response, context)
        }
      })
      .build()
      .also { client ->
        Disposer.register(this, Disposable { client.close() })
      }
  }

  private fun createExecutor(): Executor {
    // Reading httpClient builds the client on first use; sharing cookieStore keeps server-set
    // cookies for later requests and WebSockets.
    return Executor.newInstance(httpClient)
      .use(cookieStore)
  }

  private fun createDefaultRequestConfig(): RequestConfig {
    val requestConfigBuilder = RequestConfig.custom()

    if (useSystemProxy) {
      // Proxy settings are chosen for the host of baseURI, so changing baseURI later doesn't
      // update them.
      IdeHttpClientHelpers.ApacheHttpClient4.setProxyForUrlIfEnabled(requestConfigBuilder, baseURI.authority)
    }

    return requestConfigBuilder
      .setCookieSpec(CookieSpecs.STANDARD)
      .setRedirectsEnabled(true)
      .setConnectTimeout(CONNECTION_TIMEOUT)
      .setSocketTimeout(CONNECTION_TIMEOUT)
      .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
      .build()
  }

  private fun HttpClientBuilder.initProxyIfRequired(): HttpClientBuilder {
    // Without the system proxy the builder is returned unchanged.
    if (!useSystemProxy) return this

    val credentialsProvider = BasicCredentialsProvider()
    IdeHttpClientHelpers.ApacheHttpClient4.setProxyCredentialsIfEnabled(credentialsProvider)
    this.setDefaultCredentialsProvider(credentialsProvider)
    this.setDnsResolver(null)
    return this
  }

  /**
   * Built on first access, so the client is only created once a request is actually executed.
   */
  internal val httpRequestsExecutor: Executor by lazy { createExecutor() }
  private val httpClient: CloseableHttpClient by lazy { createHttpClient() }
}
