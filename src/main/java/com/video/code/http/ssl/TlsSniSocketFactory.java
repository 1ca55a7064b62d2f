package com.video.code.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * For a connection opened to an address other than its host name: TLS is layered on the plain
 * socket with the connection's "Host" header as the server name, and the certificate is checked
 * against that name.
 */
public class TlsSniSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private String peerHost;

    public void setConn(HttpsURLConnection conn) {
        // Read now: once connected, a connection no longer gives its request headers.
        peerHost = conn.getRequestProperty("Host");
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        String name = peerHost != null ? peerHost : host;
        SSLSocket ssl = (SSLSocket) factory.createSocket(plainSocket, name, port, autoClose);
        SSLParameters parameters = ssl.getSSLParameters();
        parameters.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(name)));
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(name, ssl.getSession())) {
            ssl.close();
            throw new SSLPeerUnverifiedException("证书与域名不符:" + name);
        }
        return ssl;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
