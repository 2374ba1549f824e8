package com.zalnovio.stubs;

import com.androidquery.callback.AbstractAjaxCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * PART OF THE STAND-INS, not of the app: points the app's Twitter and Graph calls at the
 * stand-ins on localhost, leaving the executors' URLs as they are. Call it once, inside the
 * Robolectric sandbox (a test, or the launcher's run), before those calls.
 */
public final class StubRouting {

    private static final String GRAPH_HOST = "graph.facebook.com";

    private StubRouting() {
    }

    /**
     * twitter4j: its REST base URL setting (system property twitter4j.restBaseURL).
     * <p>
     * android-query: it keeps one shared HttpClient (private static "client", reused while
     * setReuseHttpClient(true), the default). Its public setSSF(SocketFactory) changes only the
     * socket factory, but the client resolves the host name first, and graph.facebook.com has no
     * answer here; so this puts in a client built as the library builds it, except that its
     * resolver gives graph.facebook.com the loopback address and its https socket factory connects
     * graph.facebook.com to the stand-in's port with plain HTTP. Other hosts go out as before.
     */
    public static void routeGraphAndTwitterTo(final int port) {
        System.setProperty("twitter4j.restBaseURL", "http://localhost:" + port + "/1.1/");

        final SocketFactory tls = SSLSocketFactory.getSocketFactory();
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new SocketFactory() {
            @Override
            public Socket createSocket() throws IOException {
                return tls.createSocket();
            }

            @Override
            public Socket connectSocket(Socket socket, String host, int hostPort, InetAddress local, int localPort,
                    HttpParams params) throws IOException {
                if (!GRAPH_HOST.equals(host)) {
                    return tls.connectSocket(socket, host, hostPort, local, localPort, params);
                }
                Socket plain = new Socket();
                plain.connect(new InetSocketAddress("localhost", port), HttpConnectionParams.getConnectionTimeout(params));
                return plain;
            }

            @Override
            public boolean isSecure(Socket socket) {
                return false;
            }
        }, 443));
        DnsResolver dns = host -> GRAPH_HOST.equals(host)
                ? new InetAddress[] {InetAddress.getByAddress(host, InetAddress.getLoopbackAddress().getAddress())}
                : SystemDefaultDnsResolver.INSTANCE.resolve(host);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        try {
            Field client = AbstractAjaxCallback.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, new DefaultHttpClient(new PoolingClientConnectionManager(registry, dns), params));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("android-query has no shared client to replace", e);
        }
    }
}
