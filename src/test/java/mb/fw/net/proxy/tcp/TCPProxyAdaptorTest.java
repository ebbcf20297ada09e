/*
 * Runs the proxy profile, which listens on 23011 and relays to 23012. The test plays the remote
 * end with a ServerSocket and the caller with a Socket, and it captures console output to check
 * the relay log. A close on the remote side must also close the client, as must a remote that
 * isn't there.
 */
package mb.fw.net.proxy.tcp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.annotation.DirtiesContext;

/**
 * proxy 프로파일로 뜬 TCPProxyAdaptor 가 bind port 와 원격지(이 테스트의 ServerSocket) 사이를 양방향 중계한다.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "spring.config.import=classpath:product.properties",
        "spring.profiles.active=proxy",
        "network.adaptor.jms.broker-url=vm://proxytest?broker.persistent=false&broker.useJmx=false",
        "network.adaptor.proxy.tcp.bind-ports=23011",
        "network.adaptor.proxy.tcp.remote-ports=23012"})
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class TCPProxyAdaptorTest {

    @Test
    void relaysBothWaysAndPeerCloseClosesClient(CapturedOutput output) throws Exception {
        // The remote ServerSocket is opened before the client connects, so the proxy's outbound
        // connection has somewhere to land.
        try (ServerSocket peer = new ServerSocket(23012);
             Socket client = new Socket("localhost", 23011)) {
            client.setSoTimeout(5000);
            InputStream clientIn = client.getInputStream();
            // Written before the remote connection is accepted; the bytes must still reach the
            // remote once it is.
            client.getOutputStream().write("PING".getBytes());
            try (Socket remote = peer.accept()) {
                remote.setSoTimeout(5000);
                // readNBytes blocks until all four bytes arrive or the 5 second timeout fails the
                // test.
                assertEquals("PING", new String(remote.getInputStream().readNBytes(4)));
                remote.getOutputStream().write("PONG".getBytes());
                assertEquals("PONG", new String(clientIn.readNBytes(4)));
            }
            // The remote socket is closed when the inner try ends; -1 shows the proxy then closed
            // the client connection.
            assertEquals(-1, clientIn.read());
        }
        // The log shows direction arrows for each way and the payload after '|'.
        assertThat(output.getOut()).contains(": ----> ", "|PING", ": <---- ", "|PONG");
    }

    @Test
    void remoteDownClosesClient() throws Exception {
        // Nothing listens on 23012 in this test, so the proxy cannot reach the remote and must
        // close the client; read returns -1 instead of timing out.
        try (Socket client = new Socket("localhost", 23011)) {
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
