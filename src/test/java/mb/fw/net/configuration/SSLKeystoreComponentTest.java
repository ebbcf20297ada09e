/*
 * Runs the adaptor over HTTPS with a key store that a static block creates before the Spring
 * context loads. keytool generates a fresh self-signed PKCS12 key pair for localhost, and the
 * block writes ssl.properties, which spring.config.import reads with the password in ENC form. The
 * test first expects the client in HttpUtils to reject the server certificate, then points the JVM
 * trust store at the same file and expects a completed TLS call. @AfterAll clears the JVM system
 * properties so later tests in the same JVM don't inherit them.
 */
package mb.fw.net.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLHandshakeException;

import mb.fw.net.common.util.HttpUtils;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * HTTPS with a key store whose password is given as ENC(...) (here ENC of "changeit") in a
 * settings file, as a user gives it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.config.import=classpath:product.properties,file:target/ssl-test/ssl.properties",
        "spring.profiles.active=httpcall"})
class SSLKeystoreComponentTest {

    @LocalServerPort
    int port;

    static {
        try {
            // Absolute path because it is written into a file: URL that Spring resolves
            // independently of the working directory.
            Path store = Paths.get("target/ssl-test/adaptor.p12").toAbsolutePath();
            Files.createDirectories(store.getParent());
            // Deleting the old store lets -genkeypair run again; it would fail on an existing
            // alias.
            Files.deleteIfExists(store);
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "adaptor", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
            // A non-zero keytool exit fails class loading before any test runs.
            assertEquals(0, keytool.waitFor());
            Files.write(store.resolveSibling("ssl.properties"), ("server.ssl.key-store=file:" + store + "\n"
                    + "server.ssl.key-store-type=PKCS12\nserver.ssl.key-alias=adaptor\n"
                    + "server.ssl.key-store-password=ENC(w8+E03q1DgJ3FqEuTRZ/D0kzNXIWuYNVNUmZ5uGmnQt8Pfql9beOq5GtKXJCET6T)\n").getBytes());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void clear() {
        System.clearProperty("server.ssl.key-store-password");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    void servesHttpsWithDecryptedKeyStorePassword() throws Exception {
        String url = "https://localhost:" + port + "/mci/httpcall/request";
        Request request = new Request.Builder().url(url).get().build();
        // 호출 쪽(HttpUtils)은 truststore 에 없는 서버 인증서를 거절한다
        assertThrows(SSLHandshakeException.class, () -> HttpUtils.build(5).newCall(request).execute());
        // callService is expected to reject the certificate the same way as a client from build().
        assertThrows(SSLHandshakeException.class, () -> HttpUtils.callService(url, "{}", 5));

        // The self-signed certificate is its own trust anchor, so the key store file itself serves
        // as trust store; the relative path resolves against the working directory.
        System.setProperty("javax.net.ssl.trustStore", "target/ssl-test/adaptor.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // A new client is built after the properties are set, so it picks up the trust store.
        try (Response response = HttpUtils.build(5).newCall(request).execute()) {
            // 401 shows that the handshake completed and the secured endpoint answered a request
            // sent without credentials.
            assertEquals(401, response.code());
        }
    }
}
