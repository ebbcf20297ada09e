/*
 * Runs the length-field adaptor in Sync mode as a Spring Boot test, with HTTP on 8124 and the bind
 * port on 21103. A Sync simulator context, started once for the class, uses the same in-JVM
 * broker. Each test calls an adaptor REST endpoint with admin basic auth and checks the result
 * code or the decoded reply.
 */
package mb.fw.net.tcplength;

import static mb.fw.net.tcplength.LengthTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ConnectException;
import java.net.Socket;

import mb.fw.net.common.message.TCPRemoteRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;

/** 길이필드 어댑터 Sync 모드 + 모의모듈(Sync): request(E003 포함), remoteRequest, E001, 모의모듈 응답, stop. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {IMPORT,
        "spring.profiles.active=tcplength", "server.port=8124",
        "network.adaptor.jms.broker-url=" + TcplengthSyncTest.BROKER,
        "network.adaptor.tcp-message.length.tcp-mode=Sync",
        "network.adaptor.tcp-message.length.bind-ports=21103",
        "network.adaptor.tcp-message.length.remote-ports=21104",
        "network.adaptor.tcp-message.length.request-wait-time-out-sec=2",
        "network.adaptor.tcp-message.length.jms-listener-use=false"})
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TcplengthSyncTest {
    // This must stay a compile-time constant because the @SpringBootTest properties concatenate
    // it. The adaptor and the simulator both use this one non-persistent broker.
    static final String BROKER = "vm://lenSync?broker.persistent=false&broker.useJmx=false";
    static ConfigurableApplicationContext simulator;

    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void startSimulator() {
        // The simulator is given 21104,21105, which are the adaptor's remote-ports and the port
        // remoteRequest names below. It is also given 21103, the adaptor's bind-ports value.
        simulator = LengthTestSupport.startSimulator("Sync", 8125, "21104,21105", 21103, BROKER);
    }

    @AfterAll
    static void stopSimulator() {
        simulator.close();
    }

    TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "adminpass");
    }

    @Test
    void syncRequestOpensAConnectionAndGetsTheReply() {
        TCPResponse res = admin().postForObject("/tcp/length/request", request(frame("TR02", "0000000201", "HELLO TR02")), TCPResponse.class);
        assertThat(res.getLnk_result_cd()).isEqualTo("0000");
        // 0024 equals the 24 characters after it: TR02 (4) + 0000000201 (10) + REPLY TR02 (10).
        // The reply keeps the request's work code and id.
        assertThat(decode(res.getData())).isEqualTo("0024TR020000000201REPLY TR02");
    }

    @Test
    void syncRequestWithoutReplyInTimeGivesE003() {
        TCPResponse res = admin().postForObject("/tcp/length/request", request(frame("TR99", "0000000202", "HELLO TR99")), TCPResponse.class);
        // The simulator gives TR99 no answer (see the direct exchange test). The adaptor therefore
        // waits out request-wait-time-out-sec=2 and answers E003.
        assertThat(res.getLnk_result_cd()).isEqualTo("E003");
    }

    @Test
    void remoteRequestGoesToTheNamedHostAndPort() {
        TCPRemoteRequest req = new TCPRemoteRequest();
        req.setData(request(frame("TR01", "0000000203", "HELLO TR01")).getData());
        req.setLnk_remote_host("127.0.0.1");
        // 21105 differs from the configured remote port 21104, so a reply shows that the host and
        // port in the body are used.
        req.setLnk_remote_port(21105);
        TCPResponse res = admin().postForObject("/tcp/length/remoteRequest", req, TCPResponse.class);
        assertThat(res.getLnk_interface_id()).isEqualTo("IF_TCP_LENGTH_TR01");
        assertThat(decode(res.getData())).isEqualTo("0024TR010000000203REPLY TR01");
    }

    @Test
    void sendWithoutConnectedChannelGivesE001() {
        TCPRequestAck ack = admin().postForObject("/tcp/length/send", request(frame("TR01", "0000000204", "HELLO TR01")), TCPRequestAck.class);
        assertThat(ack.getLnk_result_cd()).isEqualTo("E001");
    }

    @Test
    void simulatorAnswersKnownWorkCodeOnTheSameChannelAndIgnoresUnknown() throws Exception {
        assertThat(exchange(21104, frame("TR02", "0000000205", "HELLO TR02"), 3000)).isEqualTo("0024TR020000000205REPLY TR02");
        // The direct exchange on 21104 bypasses the adaptor. TR02 comes back with its id echoed,
        // while TR99 gives null.
        assertThat(exchange(21104, frame("TR99", "0000000206", "HELLO TR99"), 1000)).isNull();
    }

    // Order MAX_VALUE puts this after every unannotated test, which gets a lower default order.
    // Closing 21103 would break those tests.
    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheBindPort() throws Exception {
        admin().postForEntity("/tcp/length/stop", null, Void.class);
        // A connect that succeeds means 21103 is still bound, so the lambda returns false and
        // try-with-resources closes the probe socket.
        await(() -> {
            try (Socket s = new Socket("localhost", 21103)) {
                return false;
            } catch (Exception e) {
                return true;
            }
        });
        // The polling wait does not fail by itself, so the refused connect is asserted here.
        assertThatThrownBy(() -> new Socket("localhost", 21103).close()).isInstanceOf(ConnectException.class);
    }
}
