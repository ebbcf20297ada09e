/*
 * Static helpers shared by the tcplength tests. frame() and request() build a length-prefixed
 * frame and wrap it in Base64 inside a TCPRequest. exchange() sends one frame on a raw socket and
 * reads one length-prefixed reply. startSimulator() boots the simulator application on given
 * ports, and await() polls until a condition holds.
 */
package mb.fw.net.tcplength;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import mb.fw.net.NetworkAdaptorApplication;
import mb.fw.net.common.message.TCPRequest;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** 길이필드 어댑터 테스트 공통: 전문, 기관(peer) 소켓, 모의모듈 기동. */
final class LengthTestSupport {

    static final String IMPORT = "spring.config.import=classpath:product.properties";

    /** 길이(4) + 업무코드(4) + 메시지ID(10) + 본문(10) */
    static String frame(String workCode, String messageId, String body) {
        // 24 is 4+10+10, the bytes after the prefix, so callers must pass exactly a 4-character
        // work code, a 10-character message ID and a 10-character body.
        return "0024" + workCode + messageId + body;
    }

    static TCPRequest request(String frame) {
        TCPRequest r = new TCPRequest();
        r.setLnk_interface_id("IF_TEST");
        // The ID comes from the frame length: a 28-character frame gives "T-28" and an empty one
        // "T-0".
        r.setLnk_transaction_id("T-" + frame.length());
        r.setData(frame.isEmpty() ? "" : Base64.getEncoder().encodeToString(frame.getBytes(StandardCharsets.US_ASCII)));
        return r;
    }

    static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.US_ASCII);
    }

    /** 포트로 전문을 보내고 길이필드 응답 한 건을 읽는다. 응답이 없으면 null. */
    static String exchange(int port, String frame, int timeoutMs) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            s.setSoTimeout(timeoutMs);
            s.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] len = new byte[4];
            in.readFully(len);
            // The prefix excludes itself, so "0024" reads 24 more bytes.
            byte[] body = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII))];
            in.readFully(body);
            // Returns the prefix plus the body, the same form frame() builds, so tests compare
            // whole frames.
            return new String(len, StandardCharsets.US_ASCII) + new String(body, StandardCharsets.US_ASCII);
        } catch (SocketTimeoutException e) {
            // A timeout while waiting for either the prefix or the body yields null; tests that
            // expect no answer assert on this.
            return null;
        }
    }

    /** application-tcplength-sim.yml 의 모의모듈을 주어진 포트로 띄운다. */
    static ConfigurableApplicationContext startSimulator(String mode, int httpPort, String bindPorts, int remotePort, String broker) {
        // 인자(--)로 주어야 프로파일 설정보다 우선한다
        return new SpringApplicationBuilder(NetworkAdaptorApplication.class).profiles("tcplength-sim").run("--" + IMPORT,
                "--server.port=" + httpPort, "--network.adaptor.jms.broker-url=" + broker,
                "--network.simulator.tcp-message.length.tcp-mode=" + mode,
                "--network.simulator.tcp-message.length.bind-ports=" + bindPorts,
                "--network.simulator.tcp-message.length.remote-ports=" + remotePort,
                "--network.simulator.tcp-message.length.reconnect-sec=1");
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 seconds, and then returns quietly; a condition
     * that never holds fails only in later assertions.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private LengthTestSupport() {
    }
}
