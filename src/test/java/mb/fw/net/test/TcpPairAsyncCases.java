/*
 * Shared ASync cases. Before all tests, this starts the local HTTP business endpoint and an ASync
 * pair, then checks send, request, remoteRequest and a frame pushed from the simulator through the
 * business call and back. Log checks use captured output. The test that stops the simulator is
 * ordered last because the other tests need its connection.
 */
package mb.fw.net.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import mb.fw.net.common.NetworkAdaptor;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** ASync 모드 어댑터 + ASync 모의모듈: send, request, remoteRequest(E106), 수신 전문 HTTP 호출(E103), 모의모듈 응답과 송신, 모의모듈 stop. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
public abstract class TcpPairAsyncCases extends TcpPair {
    final List<String> businessCalls = list();
    HttpServer business;

    @BeforeAll
    void start() throws Exception {
        // The answer replaces the work code with 0210 and keeps the 10-character id at 4..14. For
        // example, 0200MSG0000005... gives 0210MSG0000005BUSINESS ANSWER before wire framing.
        business = business(businessCalls, in -> wire("0210" + in.substring(4, 14) + "BUSINESS ANSWER"));
        startPair("ASync");
    }

    @AfterAll
    void stop() {
        stopPair();
        business.stop(0);
    }

    @Test
    void sendAnswersTheWriteResultAndE004ForEmptyData() {
        TCPRequestAck ok = adaptorRest.postForObject(adaptorPath() + "/send", request("0100MSG0000001HELLO", true), TCPRequestAck.class);
        TCPRequestAck empty = adaptorRest.postForObject(adaptorPath() + "/send", request("", true), TCPRequestAck.class);
        assertThat(ok.getLnk_result_cd()).isEqualTo("0000");
        assertThat(empty.getLnk_result_cd()).isEqualTo("E004");
    }

    @Test
    void requestGetsTheSimulatorReplyWithTheSameMessageIdAndE003WhenNoneComes() {
        TCPResponse reply = adaptorRest.postForObject(adaptorPath() + "/request", request("0100MSG0000002HELLO", true), TCPResponse.class);
        // 0999 gets no simulator reply, so after the 2 s wait the adaptor answers E003. 0100 gets
        // 0110 with the same id.
        TCPResponse none = adaptorRest.postForObject(adaptorPath() + "/request", request("0999MSG0000003HELLO", true), TCPResponse.class);
        assertThat(reply.getLnk_result_cd()).isEqualTo("0000");
        assertThat(decode(reply.getData())).startsWith("0110MSG0000002").contains("SIM REPLY");
        assertThat(none.getLnk_result_cd()).isEqualTo("E003");
    }

    @Test
    void remoteRequestIsNotSupportedInAsyncMode() {
        TCPResponse res = adaptorRest.postForObject(adaptorPath() + "/remoteRequest",
                remote(b64(wire("0100MSG0000004HELLO")), tcpBase() + 1), TCPResponse.class);
        // Even a well-formed frame aimed at the simulator's bind port gets E106 in ASync mode.
        assertThat(res.getLnk_result_cd()).isEqualTo("E106");
    }

    @Test
    void framePushedBySimulatorGoesToBusinessOverHttpAndTheAnswerBackToTheSimulator(CapturedOutput out) throws Exception {
        // 모르는 업무코드(0999)는 E103 으로 남고 업무 시스템에 가지 않는다. 어댑터는 받은 순서대로 처리한다
        simRest.postForObject(simPath() + "/send", request("0999MSG0000006UNKNOWN CODE", false), TCPRequestAck.class);
        TCPRequestAck pushed = simRest.postForObject(simPath() + "/send", request("0200MSG0000005PUSH FROM SIM", false), TCPRequestAck.class);
        // 앞 테스트의 0210 응답이 늦게 찍힐 수 있으므로 이 0210(MSG0000005) 뒤의 로그를 기다린다
        await(() -> out.getOut().matches("(?s).*<---- \\[0210MSG0000005BUSINESS ANSWER.*properties 파일에 0210 등록하여주세요.*")
                && out.getOut().contains("interfaceId=unknown_0999"));
        assertThat(pushed.getLnk_result_cd()).isEqualTo("0000");
        // The id is IF_ + the first five letters of the profile, upper-cased, + _0200; for
        // example, delimiter gives IF_DELIM_0200. 0999 never reaches the business endpoint.
        assertThat(businessCalls).contains("IF_" + profile().substring(0, 5).toUpperCase() + "_0200").doesNotContainNull();
        // 업무 응답이 모의모듈로 돌아가고, 모의모듈은 모르는 업무코드(0210)에 응답하지 않는다
        assertThat(out.getOut()).contains("<---- [0210MSG0000005BUSINESS ANSWER", "properties 파일에 0210 등록하여주세요")
                .containsPattern("interfaceId=unknown_0999, .*resultCd=E103");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stoppingTheSimulatorClosesItsOutboundChannel() throws Exception {
        // This stops the simulator's adaptor bean directly, after which its channel to tcpBase is
        // expected to go inactive.
        simulator.getBean("adaptor", NetworkAdaptor.class).stop();
        await(() -> !connected(tcpBase()));
        assertThat(connected(tcpBase())).isFalse();
    }
}
