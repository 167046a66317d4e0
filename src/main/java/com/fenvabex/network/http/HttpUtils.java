/*
 * Builds one process-wide OkHttpClient from a ClientBuilder that offers only the TLS socket
 * factory and hostname verifier settings. getClient returns null until initClient has run. Calling
 * initClient again replaces the client with a fresh build from the same builder.
 */
package com.fenvabex.network.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Holds the app's one OkHttpClient.
 */
public final class HttpUtils {
    private static OkHttpClient client;

    private HttpUtils() {
    }

    public static void initClient(ClientBuilder clientBuilder) {
        // The nested builder's private field is visible here because both classes share one
        // top-level class.
        client = clientBuilder.builder.build();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static class ClientBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public ClientBuilder sslSocketFactory(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            return this;
        }

        public ClientBuilder hostnameVerifier(HostnameVerifier hostnameVerifier) {
            builder.hostnameVerifier(hostnameVerifier);
            return this;
        }
    }
}
