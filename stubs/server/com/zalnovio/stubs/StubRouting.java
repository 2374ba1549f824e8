package com.zalnovio.stubs;

import com.androidquery.callback.AbstractAjaxCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * PART OF THE STAND-INS, not of the app: points the app's Twitter and Graph calls at the
 * stand-ins on localhost, leaving the executors' URLs as they are. Call it once, inside the
 * Robolectric sandbox (a test, or the launcher's run), before those calls.
 */
public final class StubRouting {

    private StubRouting() {
    }

    /**
     * twitter4j: its REST base URL setting (system property twitter4j.restBaseURL); the Facebook
     * SDK stand-in: its Graph base URL setting (system property facebook.graphBaseUrl).
     * <p>
     * android-query: its https socket factory setting (setSSF), with a factory that connects to
     * the stand-in's port with plain HTTP. The host name graph.facebook.com itself resolves to
     * loopback through the test JVM's hosts file (jdk.net.hosts.file=stubs/server/hosts, set in
     * the pom's surefire argLine).
     */
    public static void routeGraphAndTwitterTo(final int port) {
        System.setProperty("twitter4j.restBaseURL", "http://localhost:" + port + "/1.1/");
        System.setProperty("facebook.graphBaseUrl", "http://localhost:" + port);
        AbstractAjaxCallback.setSSF(new SocketFactory() {
            @Override
            public Socket createSocket() {
                return new Socket();
            }

            @Override
            public Socket connectSocket(Socket socket, String host, int hostPort, InetAddress local, int localPort,
                    HttpParams params) throws IOException {
                Socket plain = socket == null ? new Socket() : socket;
                plain.connect(new InetSocketAddress("localhost", port), HttpConnectionParams.getConnectionTimeout(params));
                return plain;
            }

            @Override
            public boolean isSecure(Socket socket) {
                return false;
            }
        });
    }
}
