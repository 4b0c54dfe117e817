// Stand-in for the IDE platform's proxy settings: the JVM's http.proxy* system properties.
package com.intellij.util.net

import org.apache.http.HttpHost
import org.apache.http.auth.*
import org.apache.http.client.CredentialsProvider
import org.apache.http.client.config.RequestConfig

object IdeHttpClientHelpers {
  object ApacheHttpClient4 {
    private val proxy get() = System.getProperty("http.proxyHost")?.let { HttpHost(it, Integer.getInteger("http.proxyPort", 80)) }

    /**
     * The url is ignored, so every host gets the proxy, while the platform skips the hosts on its
     * no-proxy list.
     */
    fun setProxyForUrlIfEnabled(builder: RequestConfig.Builder, @Suppress("UNUSED_PARAMETER") url: String?) {
      builder.setProxy(proxy)
    }

    fun setProxyCredentialsIfEnabled(provider: CredentialsProvider) {
      val user = System.getProperty("http.proxyUser") ?: return
      provider.setCredentials(AuthScope(proxy ?: return), UsernamePasswordCredentials(user, System.getProperty("http.proxyPassword")))
    }
  }
}
