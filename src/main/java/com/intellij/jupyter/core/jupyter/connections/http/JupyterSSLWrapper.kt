/*
 * Keeps one shared instance that makes Apache HTTP client builders use the IDE certificate
 * manager's SSL context for TLS connections.
 */
package com.intellij.jupyter.core.jupyter.connections.http

import com.intellij.util.net.ssl.CertificateManager
import org.apache.http.impl.client.HttpClientBuilder

class JupyterSSLWrapper private constructor() {
  fun wrapApacheHttpBuilder(builder: HttpClientBuilder) {
    builder.setSSLContext(CertificateManager.getInstance().sslContext)
  }

  companion object {
    private val instance = JupyterSSLWrapper()

    fun getInstance() = instance
  }
}
