/*
 * Boots the adaptor on a random port with the httpcall profile, with IF_UP mapped to a local
 * business server on 18021 and IF_DOWN to 18022, where nothing is started. The business server is
 * a static field, so it is already listening when the Spring context starts, and @AfterAll stops
 * it. call() posts a fixed request with Basic auth through TestRestTemplate. The tests check
 * forwarding to the base path, the error code for an unreachable target, and which credentials the
 * REST security accepts.
 */
package mb.fw.net.call.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The HTTP call adaptor and REST security with configured users on the httpcall profile.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.config.import=classpath:product.properties",
        "spring.profiles.active=httpcall",
        "call.IF_UP.base-path=http://localhost:18021/business",
        "call.IF_DOWN.base-path=http://localhost:18022/business",
        "network.adaptor.provider.rest.authorization.user=user1",
        "network.adaptor.provider.rest.authorization.password=ENC(aFkl1tjAc/WqYYK9fFK9h5wEXtzTOoknhNDTFIc2VZiRD3a7Hzqz/VtyuelOvmUn)"})
class HttpCallRestControllerTest {

    // Started during class loading, before the Spring context and any test.
    static HttpServer business = start();

    @Autowired
    TestRestTemplate rest;

    @Autowired
    PasswordEncoder encoder;

    static HttpServer start() {
        try {
            // The fixed port must match call.IF_UP.base-path above.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18021), 0);
            server.createContext("/business", ex -> {
                String in = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Answers "echo hello" only if the body contains "data":"hello" in that compact
                // form, otherwise null, so the reply shows that the request body reached the
                // target.
                byte[] out = ("{\"lnk_interface_id\":\"IF_UP\",\"lnk_result_cd\":\"0000\",\"lnk_result_msg\":\"ok\",\"responsedata\":"
                        + (in.contains("\"data\":\"hello\"") ? "\"echo hello\"" : "null") + "}").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        business.stop(0);
    }

    // Sends the same payload each time and varies only the credentials and the interface ID.
    ResponseEntity<Map> call(String user, String password, String interfaceId) {
        Map<String, String> request = Map.of("lnk_interface_id", interfaceId, "lnk_transaction_id", "T1", "data", "hello");
        return rest.withBasicAuth(user, password).postForEntity("/mci/httpcall/request", request, Map.class);
    }

    @Test
    void forwardsToBasePathAndReturnsTheAnswer() {
        ResponseEntity<Map> response = call("admin", "adminpass", "IF_UP");
        assertEquals("0000", response.getBody().get("lnk_result_cd"));
        assertEquals("echo hello", response.getBody().get("responsedata"));
    }

    @Test
    void targetDownGivesE102() {
        ResponseEntity<Map> response = call("admin", "adminpass", "IF_DOWN");
        // Nothing listens on 18022, so the forward fails to connect and the adaptor is expected to
        // answer with E102 in its body.
        assertEquals("E102", response.getBody().get("lnk_result_cd"));
    }

    @Test
    void adminAndConfiguredUsersOnly() {
        // user1 is accepted with userpass and must be rejected with the admin password.
        assertEquals(HttpStatus.OK, call("user1", "userpass", "IF_UP").getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, call("user1", "adminpass", "IF_UP").getStatusCode());
        // A user that is not configured is rejected even with a valid password of another user.
        assertEquals(HttpStatus.UNAUTHORIZED, call("defaultuser", "adminpass", "IF_UP").getStatusCode());
        // A request without credentials is rejected with 401.
        assertEquals(HttpStatus.UNAUTHORIZED, rest.postForEntity("/mci/httpcall/request", Map.of(), Map.class).getStatusCode());
        assertTrue(call("admin", "adminpass", "IF_UP").getStatusCode().is2xxSuccessful());
        // 미등록 사용자 확인(timing attack 대비)에 쓰이는 encode 결과를 matches 가 읽는다
        assertTrue(encoder.matches("userpass", encoder.encode("userpass")));
    }
}
