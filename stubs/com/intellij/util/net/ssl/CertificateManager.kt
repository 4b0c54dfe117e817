// Stand-in for the IDE platform's certificate manager: the JVM's trusted certificates, then the
// thread's strategy for others (no dialog for ASK_USER here).
package com.intellij.util.net.ssl

import java.security.KeyStore
import java.security.cert.*
import javax.net.ssl.*

enum class UntrustedCertificateStrategy { ASK_USER, ACCEPT, REJECT }

class CertificateManager private constructor() {
  class ConfirmingTrustManager(private val system: X509TrustManager) : X509TrustManager by system {
    val myUntrustedCertificateStrategy: ThreadLocal<UntrustedCertificateStrategy> = ThreadLocal.withInitial { UntrustedCertificateStrategy.ASK_USER }

    /** Stands in for the user's answer to the dialog. */
    @Volatile
    var userAccepts: (X509Certificate) -> Boolean = { false }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      try {
        system.checkServerTrusted(chain, authType)
      }
      catch (e: CertificateException) {
        val strategy = myUntrustedCertificateStrategy.get()
        // An accepted certificate is not kept, so each later check asks userAccepts again, while
        // the platform stores the certificates the user accepts.
        if (strategy == UntrustedCertificateStrategy.REJECT || strategy == UntrustedCertificateStrategy.ASK_USER && !userAccepts(chain[0])) throw e
      }
    }
  }

  val trustManager = ConfirmingTrustManager(TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                                              .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager)
  val sslContext: SSLContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }

  companion object {
    private val manager by lazy { CertificateManager() }

    fun getInstance() = manager
  }
}
