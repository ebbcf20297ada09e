/*
 * Boots the tcplength adaptor with KFTCPollingPolicy and a 2 second polling timeout, listening on
 * 21106 and connecting out to 21107. A plain ServerSocket on 21107 accepts the adaptor but never
 * answers. One test checks that unanswered polls make the adaptor close its outbound connection.
 * The other sends a poll to 21106 and expects a poll response, with nothing logged on MCI.LOGGING.
 */
package mb.fw.net.tcplength;

import static mb.fw.net.tcplength.LengthTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.test.annotation.DirtiesContext;

/** KFTCPollingPolicy 통신상태 전문. 기관 대역은 응답하지 않는 ServerSocket 과 클라이언트 소켓. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {IMPORT,
        "spring.profiles.active=tcplength", "server.port=8126",
        "network.adaptor.jms.broker-url=vm://lenPoll?broker.persistent=false&broker.useJmx=false",
        "network.adaptor.tcp-message.length.bind-ports=21106",
        "network.adaptor.tcp-message.length.remote-ports=21107",
        "network.adaptor.tcp-message.length.reconnect-sec=1",
        "network.adaptor.tcp-message.length.polling-impl-class=mb.fw.net.external.KFTCPollingPolicy",
        "network.adaptor.tcp-message.length.polling-wait-time-out-sec=2",
        "network.adaptor.tcp-message.length.jms-listener-use=false",
        "network.adaptor.tcp-message.length.logging-type=JMS"})
@DirtiesContext
class TcplengthPollingTest {
    static ServerSocket peer;

    @Autowired
    JmsTemplate jmsTemplate;

    @BeforeAll
    static void listen() throws Exception {
        // Opened before any test; with reconnect-sec=1 the adaptor keeps retrying until it
        // connects here.
        peer = new ServerSocket(21107);
    }

    @AfterAll
    static void close() throws Exception {
        peer.close();
    }

    @Test
    void clientChannelIsClosedWhenPollsGoUnanswered() throws Exception {
        // Waits up to 10 seconds for the adaptor to connect.
        peer.setSoTimeout(10000);
        try (Socket s = peer.accept()) {
            s.setSoTimeout(8000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // 24 bytes: the "0020" prefix and the 20 bytes it counts.
            byte[] poll = new byte[24];
            in.readFully(poll);
            assertThat(new String(poll, StandardCharsets.US_ASCII)).startsWith("0020HDRREQPOLL");
            // The poll is never answered, so the adaptor must close the connection; -1 must come
            // before the 8 second read timeout.
            assertThat(in.read()).isEqualTo(-1);
        }
    }

    @Test
    void serverChannelAnswersPollsWithoutQueueingThem() throws Exception {
        // The answer has the same shape as the poll, with REQ turned into RES.
        assertThat(exchange(21106, "0020HDRREQPOLL1217000000", 3000)).startsWith("0020HDRRESPOLL");
        jmsTemplate.setReceiveTimeout(1500);
        // Nothing reaches MCI.LOGGING within 1.5 seconds, so the poll was answered directly and
        // not queued.
        assertThat(jmsTemplate.receive("MCI.LOGGING")).isNull();
    }
}
