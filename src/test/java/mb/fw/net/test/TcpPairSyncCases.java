/*
 * Shared Sync cases with the adaptor's call type set to JMS. Before all tests, a JMS invoker
 * listener on FXD.CALLBACK in the pair's broker answers as the business system, and then the pair
 * starts pointing its callback at that queue. Tests check request, remoteRequest, send, and a
 * pushed frame routed through the callback. Closing the adaptor's bind port is ordered last.
 */
package mb.fw.net.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import mb.fw.net.common.NetworkAdaptorCallback;
import mb.fw.net.common.message.CallResponse;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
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
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.jms.remoting.JmsInvokerServiceExporter;

/** Sync 모드 어댑터(callType JMS) + Sync 모의모듈: send(E001), request, remoteRequest, 수신 전문 JMS 호출, stop. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
public abstract class TcpPairSyncCases extends TcpPair {
    final List<String> callbackCalls = list();
    SimpleMessageListenerContainer callback;

    @BeforeAll
    void start() throws Exception {
        // 업무 시스템 대역 (callType JMS): callback 큐에 NetworkAdaptorCallback 을 export
        JmsInvokerServiceExporter exporter = new JmsInvokerServiceExporter();
        exporter.setServiceInterface(NetworkAdaptorCallback.class);
        // Records each interface id and answers with 0210 + the request's id at 4..14 + JMS
        // ANSWER, framed and base64-encoded. For example, 0200MSG0000016... gives
        // 0210MSG0000016JMS ANSWER.
        exporter.setService((NetworkAdaptorCallback) req -> {
            callbackCalls.add(req.getLnk_interface_id());
            CallResponse res = new CallResponse();
            res.setData(b64(wire("0210" + decode(req.getData()).substring(4, 14) + "JMS ANSWER")));
            return res;
        });
        // Neither the exporter nor the container is a Spring-managed bean here, so
        // afterPropertiesSet is called by hand before use.
        exporter.afterPropertiesSet();
        // This uses the same broker() as the adaptor's broker-url, so the adaptor's callback calls
        // reach this queue.
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(broker());
        // ActiveMQ deserializes object messages only from trusted packages, and the invocation and
        // result objects come from these.
        cf.setTrustedPackages(List.of("mb.fw.net", "org.springframework.remoting.support", "java.lang", "java.util"));
        callback = new SimpleMessageListenerContainer();
        callback.setConnectionFactory(cf);
        callback.setDestination(new ActiveMQQueue("FXD.CALLBACK"));
        callback.setMessageListener(exporter);
        callback.afterPropertiesSet();
        callback.start();
        String a = "network.adaptor.tcp-message." + key() + ".";
        startPair("Sync", a + "call-type=JMS", a + "callback-queue-name=FXD.CALLBACK");
    }

    @AfterAll
    void stop() {
        stopPair();
        callback.shutdown();
    }

    @Test
    void requestOpensANewConnectionEachTimeAndAnswersE003WithoutReply(CapturedOutput out) {
        String connect = "연결 시도 ==> localhost : " + (tcpBase() + 1);
        // With limit -1, trailing empties are kept, so length is occurrences+1 and the difference
        // counts new connect logs. For example, 2 occurrences before gives 3; 5 after gives 6; the
        // difference is 3.
        int before = out.getOut().split(connect, -1).length;
        TCPResponse first = adaptorRest.postForObject(adaptorPath() + "/request", request("0100MSG0000011HELLO", true), TCPResponse.class);
        TCPResponse second = adaptorRest.postForObject(adaptorPath() + "/request", request("0100MSG0000012HELLO", true), TCPResponse.class);
        TCPResponse none = adaptorRest.postForObject(adaptorPath() + "/request", request("0999MSG0000013HELLO", true), TCPResponse.class);
        assertThat(decode(first.getData())).startsWith("0110MSG0000011");
        assertThat(decode(second.getData())).startsWith("0110MSG0000012");
        assertThat(none.getLnk_result_cd()).isEqualTo("E003");
        // Three connects for three requests, including the unanswered 0999, show that each request
        // opens its own connection.
        assertThat(out.getOut().split(connect, -1).length - before).isEqualTo(3);
    }

    @Test
    void remoteRequestGoesToTheNamedHostAndPort() {
        TCPResponse res = adaptorRest.postForObject(adaptorPath() + "/remoteRequest",
                remote(b64(wire("0100MSG0000014HELLO")), tcpBase() + 1), TCPResponse.class);
        assertThat(res.getLnk_result_cd()).isEqualTo("0000");
        assertThat(decode(res.getData())).startsWith("0110MSG0000014");
    }

    @Test
    void sendWithoutAConnectedChannelAnswersE001() {
        TCPRequestAck ack = adaptorRest.postForObject(adaptorPath() + "/send", request("0100MSG0000015HELLO", true), TCPRequestAck.class);
        // In Sync mode /send finds no connected channel, so the test expects E001.
        assertThat(ack.getLnk_result_cd()).isEqualTo("E001");
    }

    @Test
    void framePushedBySimulatorGoesToTheJmsCallbackAndTheAnswerBackToTheSimulator(CapturedOutput out) throws Exception {
        TCPRequestAck pushed = simRest.postForObject(simPath() + "/send", request("0200MSG0000016PUSH FOR JMS", false), TCPRequestAck.class);
        await(() -> out.getOut().contains("<---- [0210MSG0000016JMS ANSWER"));
        assertThat(pushed.getLnk_result_cd()).isEqualTo("0000");
        // containsExactly requires this to be the only callback call in the class. With profile
        // delimiter, the id is IF_DELIM_0200.
        assertThat(callbackCalls).containsExactly("IF_" + profile().substring(0, 5).toUpperCase() + "_0200");
        assertThat(out.getOut()).contains("<---- [0210MSG0000016JMS ANSWER");
    }

    /**
     * This runs last because the other tests use the bind port at tcpBase, which this test closes.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheBindPort() throws Exception {
        adaptorRest.postForObject(adaptorPath() + "/stop", null, Void.class);
        // A successful connect means the port is still bound. Polling ends once connects fail, and
        // then the refused connect is asserted.
        await(() -> {
            try (Socket s = new Socket("localhost", tcpBase())) {
                return false;
            } catch (Exception e) {
                return true;
            }
        });
        assertThatThrownBy(() -> new Socket("localhost", tcpBase()).close()).isInstanceOf(ConnectException.class);
    }
}
