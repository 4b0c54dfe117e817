/*
 * Runs an HTTP request through the session's executor and returns a pair of the final URI and a
 * response built from the status code, header list and body stream. The URI comes from the
 * redirect context recorded for the last execution, so a redirected request reports where it ended
 * up. When UI interaction is not allowed, the untrusted-certificate strategy is set to REJECT only
 * for this call. Any throwable is rethrown unchanged, with a request-describing error attached as
 * suppressed.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.util.net.ssl.CertificateManager
import com.intellij.util.net.ssl.UntrustedCertificateStrategy
import org.apache.http.client.fluent.Request
import org.apache.http.impl.client.RedirectLocations
import java.io.ByteArrayInputStream
import java.util.Locale

internal fun DefaultHttpSession.executeAsyncRequest(
  request: HttpSession.Request,
  fluentRequest: Request
) = try {
  if (request.context.mayInteractUi) {
    httpRequestsExecutor.execute(fluentRequest).returnResponse().let {
      // Read after execute so it reflects this request's redirects; the last recorded location
      // wins, and the requested URI is used when there was no redirect.
      val redirectContext = lastRedirectContext.get()
      // redirectContext might be null
      val uri = redirectContext?.getAttribute("http.protocol.redirect-locations")?.let {
        (it as? RedirectLocations)?.all?.lastOrNull()
      } ?: request.uri
      // Header names are lowercased for case-insensitive lookup, and a response without an entity
      // gets an empty body stream rather than null.
      Pair(uri, HttpSession.Response(it.statusLine.statusCode,
                                     it.allHeaders.map { Pair(it.name.lowercase(Locale.getDefault()), it.value) },
                                     it.entity?.content ?: ByteArrayInputStream(ByteArray(0))))
    }
  }
  else {
    // Without UI interaction untrusted certificates cannot be confirmed, so they are rejected
    val strategyRef = CertificateManager.getInstance().trustManager.myUntrustedCertificateStrategy
    strategyRef.set(UntrustedCertificateStrategy.REJECT)
    try {
      httpRequestsExecutor.execute(fluentRequest).returnResponse().let {
        val redirectContext = lastRedirectContext.get()
        // redirectContext might be null
        val uri = redirectContext?.getAttribute("http.protocol.redirect-locations")?.let {
          (it as? RedirectLocations)?.all?.lastOrNull()
        } ?: request.uri
        Pair(uri, HttpSession.Response(it.statusLine.statusCode,
                                       it.allHeaders.map { Pair(it.name.lowercase(Locale.getDefault()), it.value) },
                                       it.entity?.content ?: ByteArrayInputStream(ByteArray(0))))
      }
    }
    finally {
      // Cleared in finally so the REJECT strategy is undone even when the request throws.
      strategyRef.remove()
    }
  }
}
catch (e: Throwable) {
  // The original exception keeps its type and stack; the suppressed error only adds request
  // context.
  throw e.also { it.addSuppressed(unhandledResponseError("", request, null)) }
}
