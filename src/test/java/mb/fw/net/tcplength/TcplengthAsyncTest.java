/*
 * Boots the adaptor in the tcplength profile and Async mode on HTTP 8121, listening on 21101 and
 * connecting out to 21102. startPeers() starts the simulator app on 21102, which connects back to
 * 21101, and a JDK HttpServer on 8123 that stands in for the business system. Both apps share one
 * broker inside the VM. Tests use the REST endpoints, raw frames pushed to 21101, JMS remoting
 * queues and the MCI.LOGGING queue. connected() waits before each test until both connections are
 * up.
 */
package mb.fw.net.tcplength;

import static mb.fw.net.tcplength.LengthTestSupport.*;
import static org.assertj.core.api.Assertions.assertThat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.jms.ObjectMessage;

import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.NetworkAdaptorAPI;
import mb.fw.net.common.NetworkAdaptorCallback;
import mb.fw.net.common.message.CallResponse;
import mb.fw.net.common.message.TCPRemoteRequest;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;
import mb.fw.net.product.entity.MciHistoryLogEntity;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.jms.remoting.JmsInvokerProxyFactoryBean;
import org.springframework.jms.remoting.JmsInvokerServiceExporter;
import org.springframework.test.annotation.DirtiesContext;

/** 길이필드 어댑터 ASync 모드 + 모의모듈(ASync): send, request, remoteRequest(E106), 수신 전문 HTTP/JMS 호출, JMS 리스너, JMS 로깅(E103, E104). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {IMPORT,
        "spring.profiles.active=tcplength", "server.port=8121",
        "network.adaptor.jms.broker-url=" + TcplengthAsyncTest.BROKER,
        "network.adaptor.tcp-message.length.bind-ports=21101",
        "network.adaptor.tcp-message.length.remote-ports=21102",
        "network.adaptor.tcp-message.length.reconnect-sec=1",
        "network.adaptor.tcp-message.length.request-wait-time-out-sec=3",
        "network.adaptor.tcp-message.length.call-base-path=http://localhost:8123/business",
        "network.adaptor.tcp-message.length.call-retry=2",
        "network.adaptor.tcp-message.length.logging-type=JMS"})
@DirtiesContext
class TcplengthAsyncTest {
    // One broker name is used by the adaptor's properties, the simulator and clientFactory(), so
    // all of them meet on the same broker inside the VM.
    static final String BROKER = "vm://lenAsync?broker.persistent=false&broker.useJmx=false";
    static ConfigurableApplicationContext simulator;
    static HttpServer business;

    @Autowired
    TcplengthNetworkAdaptor adaptor;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JmsTemplate jmsTemplate;

    @BeforeAll
    static void startPeers() throws Exception {
        // Async mode, HTTP 8122, listening on the adaptor's remote port 21102 and connecting to
        // its bind port 21101.
        simulator = startSimulator("ASync", 8122, "21102", 21101, BROKER);
        // 업무 시스템 대역: RestRequest 를 받아 업무코드 TR91 응답 전문(메시지ID 복사)을 돌려준다
        business = HttpServer.create(new InetSocketAddress("localhost", 8123), 0);
        business.createContext("/business", ex -> {
            JsonObject req = new Gson().fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            // lnk_data is the Base64 frame the adaptor received.
            String frame = decode(req.get("lnk_data").getAsString());
            JsonObject res = new JsonObject();
            res.addProperty("lnk_result_cd", "0000");
            // substring(8, 18) is the message ID after the prefix and work code, so
            // "0024TR020000000104PUSH  TR02" is answered with "0024TR910000000104ANSWER BIZ".
            res.addProperty("responsedata", b64(frame("TR91", frame.substring(8, 18), "ANSWER BIZ")));
            byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        business.start();
    }

    @AfterAll
    static void stopPeers() {
        business.stop(0);
        // Closing the simulator drops its connections to the adaptor.
        simulator.close();
    }

    @BeforeEach
    void connected() throws Exception {
        // Channel 1 is the adaptor's outbound connection; the server channel on 21101 is the
        // simulator's connection back. If neither comes up, await() gives up after about 10
        // seconds.
        await(() -> adaptor.sendChannelMap.get(1) != null && adaptor.sendChannelMap.get(1).isActive()
                && NettyChannelGroup.serverChannels.stream().map(Channel::localAddress)
                        .anyMatch(a -> ((InetSocketAddress) a).getPort() == 21101));
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
    }

    TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "adminpass");
    }

    @Test
    void sendWritesOnConnectedChannelAndRejectsEmptyData() {
        TCPRequestAck ok = admin().postForObject("/tcp/length/send", request(frame("TR01", "0000000101", "HELLO TR01")), TCPRequestAck.class);
        TCPRequestAck empty = admin().postForObject("/tcp/length/send", request(""), TCPRequestAck.class);
        assertThat(ok.getLnk_result_cd()).isEqualTo("0000");
        // An empty data field is rejected with E004 rather than written.
        assertThat(empty.getLnk_result_cd()).isEqualTo("E004");
    }

    @Test
    void asyncRequestGetsTheReplyWithTheSameMessageId() {
        TCPResponse res = admin().postForObject("/tcp/length/request", request(frame("TR01", "0000000102", "HELLO TR01")), TCPResponse.class);
        assertThat(res.getLnk_result_cd()).isEqualTo("0000");
        // The reply is matched by message ID 0000000102 and returned as Base64 data.
        assertThat(decode(res.getData())).isEqualTo("0024TR010000000102REPLY TR01");
    }

    @Test
    void remoteRequestIsNotSupportedInAsyncMode() {
        TCPRemoteRequest req = new TCPRemoteRequest();
        req.setData(request(frame("TR01", "0000000103", "HELLO TR01")).getData());
        req.setLnk_remote_host("localhost");
        req.setLnk_remote_port(21102);
        // remoteRequest is refused with E106 in Async mode.
        assertThat(admin().postForObject("/tcp/length/remoteRequest", req, TCPResponse.class).getLnk_result_cd()).isEqualTo("E106");
    }

    @Test
    void inboundFrameIsCarriedOverHttpAndAnswered() throws Exception {
        assertThat(exchange(21101, frame("TR02", "0000000104", "PUSH  TR02"), 5000)).isEqualTo("0024TR910000000104ANSWER BIZ");
    }

    @Test
    void inboundFrameIsCarriedOverJmsCallbackAndAnswered() throws Exception {
        // Serves NetworkAdaptorCallback on TCP.LENGTH.CALLBACK, echoing the message ID with work
        // code TR92.
        JmsInvokerServiceExporter exporter = new JmsInvokerServiceExporter();
        exporter.setServiceInterface(NetworkAdaptorCallback.class);
        exporter.setService((NetworkAdaptorCallback) req -> {
            CallResponse res = new CallResponse();
            res.setData(b64(frame("TR92", decode(req.getData()).substring(8, 18), "ANSWER JMS")));
            return res;
        });
        exporter.afterPropertiesSet();
        SimpleMessageListenerContainer callbackQueue = new SimpleMessageListenerContainer();
        callbackQueue.setConnectionFactory(clientFactory());
        callbackQueue.setDestination(new ActiveMQQueue("TCP.LENGTH.CALLBACK"));
        callbackQueue.setMessageListener(exporter);
        callbackQueue.afterPropertiesSet();
        callbackQueue.start();
        // The adaptor bean is shared by all tests, so the call type is put back to HTTP in
        // finally.
        adaptor.setCallType("JMS");
        try {
            // A longer timeout than the HTTP case allows for the round trip through JMS.
            assertThat(exchange(21101, frame("TR01", "0000000105", "PUSH  TR01"), 8000)).isEqualTo("0024TR920000000105ANSWER JMS");
        } finally {
            adaptor.setCallType("HTTP");
            callbackQueue.shutdown();
        }
    }

    @Test
    void networkAdaptorApiIsServedOnTheJmsListenerQueue() {
        // A JMS remoting client for NetworkAdaptorAPI on the adaptor's TCP.LENGTH.LISTENER queue,
        // waiting up to 10 seconds for each reply.
        JmsInvokerProxyFactoryBean proxy = new JmsInvokerProxyFactoryBean();
        proxy.setConnectionFactory(clientFactory());
        proxy.setServiceInterface(NetworkAdaptorAPI.class);
        proxy.setQueueName("TCP.LENGTH.LISTENER");
        proxy.setReceiveTimeout(10000);
        proxy.afterPropertiesSet();
        NetworkAdaptorAPI api = (NetworkAdaptorAPI) proxy.getObject();
        TCPRequest req = request(frame("TR02", "0000000106", "HELLO TR02"));
        // The request goes through the adaptor to the simulator, which replies with REPLY TR02
        // under the same message ID.
        assertThat(decode(api.request(req).getData())).isEqualTo("0024TR020000000106REPLY TR02");
    }

    @Test
    void unknownWorkCodeIsLoggedE103OnMciLogging() throws Exception {
        // 모르는 업무코드는 업무 시스템에 넘기지 않으므로 응답도 없다
        assertThat(exchange(21101, frame("TR99", "0000000107", "PUSH  TR99"), 1500)).isNull();
        MciHistoryLogEntity e103 = awaitLog("E103");
        // The interface ID is "unknown_" plus the work code, and the message ID is kept as the
        // reference transaction ID.
        assertThat(e103.getInterfaceId()).isEqualTo("unknown_TR99");
        assertThat(e103.getRefTransactionId()).isEqualTo("0000000107");
    }

    @Test
    void businessSystemDownIsLoggedE104AndNothingIsAnswered() throws Exception {
        // No server is started on 8129 by this test, so the call fails; the shared path is put
        // back in finally.
        adaptor.setCallBasePath("http://localhost:8129/down");
        try {
            assertThat(exchange(21101, frame("TR02", "0000000108", "PUSH  TR02"), 3000)).isNull();
            assertThat(awaitLog("E104").getRefTransactionId()).isEqualTo("0000000108");
        } finally {
            adaptor.setCallBasePath("http://localhost:8123/business");
        }
    }

    /** MCI.LOGGING 에서 결과코드가 resultCd 인 첫 기록 */
    MciHistoryLogEntity awaitLog(String resultCd) throws Exception {
        jmsTemplate.setReceiveTimeout(5000);
        // Each receive waits up to 5 seconds; records with other codes are consumed and dropped,
        // and a timeout ends the loop.
        for (Object m; (m = jmsTemplate.receive("MCI.LOGGING")) != null; ) {
            MciHistoryLogEntity entity = (MciHistoryLogEntity) ((ObjectMessage) m).getObject();
            if (resultCd.equals(entity.getResultCd())) {
                return entity;
            }
        }
        throw new AssertionError("no " + resultCd + " on MCI.LOGGING");
    }

    static ActiveMQConnectionFactory clientFactory() {
        // create=false attaches to the running broker instead of starting a new one; the trusted
        // packages allow the object messages that remoting and logging use to deserialize.
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://lenAsync?create=false");
        cf.setTrustedPackages(List.of("mb.fw.net", "org.springframework.remoting.support", "java.lang", "java.util"));
        return cf;
    }
}
