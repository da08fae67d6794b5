/*
 * Keeps one lazily made instance that builds a Retrofit client. buildRetrofit must run before
 * createService, because only buildRetrofit sets the retrofit field that createService reads. Each
 * later buildRetrofit call replaces the client.
 */
package com.media;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class MediaApiHelper {
    private static MediaApiHelper instance;
    private Retrofit retrofit;

    /**
     * synchronized so that concurrent first calls still share one instance.
     */
    public static synchronized MediaApiHelper getInstance() {
        if (instance == null) {
            instance = new MediaApiHelper();
        }
        return instance;
    }

    /**
     * Retrofit on baseUrl, over an OkHttp client that speaks TLS 1.2 through the platform's
     * default socket factory and trust manager.
     */
    public MediaApiHelper buildRetrofit(String baseUrl) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default certificates.
            tmf.init((KeyStore) null);
            // The first manager is taken as the X509 one that OkHttp needs next to the socket
            // factory.
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(new Tls12SocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()), trustManager)
                    .build();
            retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client).build();
        } catch (GeneralSecurityException e) {
            // Security setup failures become unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
        return this;
    }

    public <T> T createService(Class<T> service) {
        // Before any buildRetrofit call, retrofit is null and this throws NullPointerException.
        return retrofit.create(service);
    }
}
