/*
 * An SSLSocketFactory that delegates every socket creation to a TLS context built with the
 * platform's default trust manager. It sets the enabled protocols on each resulting SSL socket.
 */
package com.daldario.cloud.core.utils.network

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** The default socket factory with TLS 1.2 turned on, for platforms that leave it off. */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * init with a null KeyStore loads the system's default trust store, and the first X509 manager
     * is taken.
     */
    private val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
    private val delegate = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory

    /**
     * Returns the same trust manager the delegate was built with, so that callers can pass the
     * factory and the manager together.
     */
    fun getTrustManager(): X509TrustManager = trustManager

    /**
     * Enables exactly TLSv1.1 and TLSv1.2. A socket that is not an SSLSocket is returned
     * untouched.
     */
    private fun Socket.withTls() = apply { (this as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2") }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    /**
     * Every createSocket overload goes through withTls, so no socket leaves with the delegate's
     * default protocols.
     */
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean) = delegate.createSocket(s, host, port, autoClose).withTls()
    override fun createSocket(host: String?, port: Int) = delegate.createSocket(host, port).withTls()
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int) =
        delegate.createSocket(host, port, localHost, localPort).withTls()
    override fun createSocket(host: InetAddress?, port: Int) = delegate.createSocket(host, port).withTls()
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int) =
        delegate.createSocket(address, port, localAddress, localPort).withTls()
}
