package mb.fw.net.common.util;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    public static String callService(String targetUri, String jsonString, int clientTimeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        log.info("Call ServiceURL : {}", targetUri);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);

        if (targetUri.startsWith("https")) {
            log.info("SSL Client Https Call...");
            final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }};
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier((hostName, session) -> {
                return true;
            });
        }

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

    public static String callServiceTest(String targetUri, String jsonString, int clientTimeout) throws IOException {
        log.info("Call ServiceURL : {}", targetUri);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();

        log.debug("Request Message : {}", jsonString);
        RequestBody body = RequestBody.create(MediaType.parse("JSON"), jsonString);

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

    public static OkHttpClient build(int clientTimeout) throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(clientTimeout, TimeUnit.SECONDS);
        builder.readTimeout(clientTimeout, TimeUnit.SECONDS);

        log.info("SSL Client Https Call...");
        final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
        builder.hostnameVerifier((hostName, session) -> {
            return true;
        });

        return builder.build();
    }


    public static void main(String[] args) throws IOException {
        callServiceTest("http://127.0.0.1:9090/kftc/giro/send", "{}", 10);
    }
}
