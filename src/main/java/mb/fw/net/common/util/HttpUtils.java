/*
 * Sends a JSON string as an HTTP POST with OkHttp and returns the response body as text, building
 * a new client on each call with the same timeout in seconds for connecting and reading. For https
 * targets, callService and build set up TLS with a trust manager from the JVM default truststore
 * and OkHttp's standard hostname verifier. callServiceTest leaves the client at OkHttp's defaults.
 * Both posting methods log an IO failure and then rethrow it unchanged.
 */
package mb.fw.net.common.util;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * A new OkHttpClient is built per call, so nothing is pooled or shared between calls. With a
     * timeout of 10, connecting and reading may each take up to 10 seconds.
     */
    public static String callService(String targetUri, String jsonString, int clientTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        log.info("Call ServiceURL : {}", targetUri);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);

        if (targetUri.startsWith("https")) {
            log.info("SSL Client Https Call...");
            // 서버 인증서는 JVM 기본 truststore(javax.net.ssl.trustStore 로 지정 가능)로, 호스트명은 OkHttp 기본 검증기로 확인한다.
            final TrustManager[] trustManagers = new TrustManager[]{defaultTrustManager()};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // A null key-manager argument means no client certificate is offered during the
            // handshake.
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // OkHttp needs the same X509TrustManager that backs the socket factory. The cast holds
            // because the array holds only the result of defaultTrustManager.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(OkHostnameVerifier.INSTANCE);
        }

        final OkHttpClient client = builder.build();

        log.debug("Request Message : {}", jsonString);
        // The media type has no charset, so OkHttp encodes the string as UTF-8 and adds that
        // charset to the Content-Type.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonString);

        Request request = new Request.Builder()
            .url(targetUri)
            .post(body)
            .build();

        // On failure the exception propagates, so the empty initial value is only returned if the
        // server sends an empty body.
        String responseMessage = "";
        try (
            final Response response = client.newCall(request).execute();
        ) {
            // The whole body is read whatever the status code, so a 4xx or 5xx error page comes
            // back like a success. The try-with-resources closes the response afterwards.
            responseMessage = response.body().string();
            log.debug("Response Message : {}", responseMessage);
        } catch (IOException e) {
            log.error(e.getMessage());
            // The original exception is rethrown so that callers still see the underlying cause.
            throw e;
        }
        return responseMessage;
    }

    /**
     * Same request flow as callService, but without the https branch.
     */
    public static String callServiceTest(String targetUri, String jsonString, int clientTimeout) throws IOException {
        log.info("Call ServiceURL : {}", targetUri);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();

        log.debug("Request Message : {}", jsonString);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonString);

        Request request = new Request.Builder()
            .url(targetUri)
            .post(body)
            .build();

        String responseMessage = "";
        try (
            final Response response = client.newCall(request).execute();
        ) {
            responseMessage = response.body().string();
            log.debug("Response Message : {}", responseMessage);
        } catch (IOException e) {
            log.error(e.getMessage());
            throw e;
        }
        return responseMessage;
    }

    /**
     * Returns a client that always has the default-truststore TLS setup, whatever scheme it is
     * later used with. Callers can keep it and reuse it across requests.
     */
    public static OkHttpClient build(int clientTimeout) throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);

        log.info("SSL Client Https Call...");
        // 서버 인증서는 JVM 기본 truststore(javax.net.ssl.trustStore 로 지정 가능)로, 호스트명은 OkHttp 기본 검증기로 확인한다.
        final TrustManager[] trustManagers = new TrustManager[]{defaultTrustManager()};
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        builder.hostnameVerifier(OkHostnameVerifier.INSTANCE);

        return builder.build();
    }


    // JVM 기본 truststore 의 TrustManager
    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the JVM's default trust material,
            // which the javax.net.ssl.trustStore property can override.
            factory.init((KeyStore) null);
            // For the default PKIX algorithm, the first trust manager is the X509 one.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (KeyStoreException e) {
            // Wrapping the KeyStoreException keeps the method within the exceptions its callers
            // already declare.
            throw new KeyManagementException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        // Posts an empty JSON object to a local endpoint with a 10-second timeout.
        callServiceTest("http://127.0.0.1:9090/kftc/giro/send", "{}", 10);
    }
}
