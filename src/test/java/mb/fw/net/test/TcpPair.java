/*
 * Starts an adaptor context and a simulator context from the same application class in one JVM and
 * cross-wires their TCP ports so each connects to the other. Subclasses supply the profile, config
 * key, REST paths, framing and two port bases. HTTP uses httpBase for the adaptor, +1 for the
 * simulator and +2 for the business endpoint; TCP uses tcpBase for the adaptor bind and +1 for the
 * simulator bind. startPair must run before the REST clients are used, and stopPair runs after the
 * tests.
 */
package mb.fw.net.test;

import com.sun.net.httpserver.HttpServer;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mb.fw.net.NetworkAdaptorApplication;
import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.message.TCPRequest;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * TCP 어댑터/모의모듈 짝 테스트 공통: 어댑터(profile X)와 모의모듈(profile X-sim)을 같은 JVM 에서 띄우고
 * REST 로 부른다. 전문은 업무코드(4) + 메시지ID(10) + 본문, wire 가 구분자/고정길이를 입힌다.
 */
public abstract class TcpPair {

    /** 프로필 이름 (delimiter, fixedlength). */
    protected abstract String profile();

    /** 어댑터 설정 prefix 끝 (delimiter, fixed-length). */
    protected abstract String key();

    /** 어댑터 REST 경로 (/tcp/delimiter, /tcp/fixedlength). */
    protected abstract String adaptorPath();

    /** 모의모듈 REST 경로. */
    protected abstract String simPath();

    /** 전문 본문에 구분자를 붙이거나 고정길이로 채운다. */
    protected abstract String wire(String text);

    /** HTTP 포트 세 개(어댑터, 모의모듈, 업무) 의 첫 번호. */
    protected abstract int httpBase();

    /** TCP 포트 두 개(어댑터 bind, 모의모듈 bind) 의 첫 번호. */
    protected abstract int tcpBase();

    protected ConfigurableApplicationContext adaptor;
    protected ConfigurableApplicationContext simulator;
    protected RestTemplate adaptorRest;
    protected RestTemplate simRest;

    protected String broker() {
        return "vm://" + profile() + tcpBase() + "?broker.persistent=false&broker.useJmx=false";
    }

    /** 어댑터를 먼저, 모의모듈을 다음에 띄우고 두 방향 연결을 기다린다. */
    protected void startPair(String mode, String... adaptorProps) throws InterruptedException {
        String a = "network.adaptor.tcp-message." + key() + ".";
        String s = "network.simulator.tcp-message." + key() + ".";
        // 명령행 인자로 넘겨 프로필 yml 의 포트보다 앞서게 한다
        String[] adaptorArgs = Stream.concat(Stream.of("server.port=" + httpBase(),
                "network.adaptor.jms.broker-url=" + broker(), a + "tcp-mode=" + mode,
                a + "bind-ports=" + tcpBase(), a + "remote-ports=" + (tcpBase() + 1), a + "reconnect-sec=1",
                a + "request-wait-time-out-sec=2", a + "call-base-path=http://localhost:" + (httpBase() + 2) + "/business"),
                Stream.of(adaptorProps)).map(p -> "--" + p).toArray(String[]::new);
        // The adaptor's remote-ports is tcpBase+1, the simulator's bind port, and the simulator's
        // remote-ports is tcpBase. Each side therefore dials the other.
        adaptor = new SpringApplicationBuilder(NetworkAdaptorApplication.class).profiles(profile())
                .properties("spring.config.import=classpath:product.properties").run(adaptorArgs);
        simulator = new SpringApplicationBuilder(NetworkAdaptorApplication.class).profiles(profile() + "-sim")
                .properties("spring.config.import=classpath:product.properties").run("--server.port=" + (httpBase() + 1),
                        "--network.adaptor.jms.broker-url=vm://sim" + tcpBase() + "?broker.persistent=false&broker.useJmx=false",
                        "--" + s + "tcp-mode=" + mode, "--" + s + "bind-ports=" + (tcpBase() + 1),
                        "--" + s + "remote-ports=" + tcpBase(), "--" + s + "reconnect-sec=30");
        adaptorRest = rest(httpBase());
        simRest = rest(httpBase() + 1);
        // clientChannels is static, so it holds channels from both contexts in this JVM. Every
        // mode waits for a channel whose far end is tcpBase; ASync also waits for one whose far
        // end is tcpBase+1.
        await(() -> connected(tcpBase()) && (!"ASync".equals(mode) || connected(tcpBase() + 1)));
    }

    protected void stopPair() {
        simulator.close();
        adaptor.close();
    }

    static RestTemplate rest(int port) {
        return new RestTemplateBuilder().messageConverters(new MappingJackson2HttpMessageConverter()).rootUri("http://localhost:" + port).basicAuthentication("admin", "adminpass").build();
    }

    /** 원격 포트가 port 인 활성 채널이 있는가. */
    static boolean connected(int port) {
        return NettyChannelGroup.clientChannels.stream().filter(Channel::isActive).map(Channel::remoteAddress)
                .anyMatch(a -> ((InetSocketAddress) a).getPort() == port);
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, for up to 100 rounds of 100 ms (about 10 s).
        // On time-out it returns without failing, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    protected TCPRequest request(String text, boolean base64) {
        TCPRequest r = new TCPRequest();
        r.setLnk_interface_id("IF_TEST");
        r.setLnk_transaction_id("T-" + text);
        // Empty text skips wire so the data really is empty; the ASync send test expects E004 for
        // it. Adaptor endpoints get base64 data, while simulator sends pass plain text.
        String data = text.isEmpty() ? "" : wire(text);
        r.setData(base64 ? b64(data) : data);
        return r;
    }

    protected static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.US_ASCII));
    }

    protected static String decode(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.US_ASCII);
    }

    /** 업무 시스템 대역 (callType HTTP): 받은 interface id 를 모으고 answer(수신 전문) 을 돌려준다. */
    protected HttpServer business(List<String> interfaceIds, UnaryOperator<String> answer) throws Exception {
        // Binds httpBase+2 under /business, which matches the call-base-path that startPair gives
        // the adaptor.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", httpBase() + 2), 0);
        server.createContext("/business", ex -> {
            String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\\u003d", "=");
            Matcher id = Pattern.compile("\"lnk_interface_id\":\"([^\"]*)\"").matcher(json);
            // A missing interface id is recorded as null, which the ASync push test rejects.
            interfaceIds.add(id.find() ? id.group(1) : null);
            Matcher data = Pattern.compile("\"lnk_data\":\"([^\"]*)\"").matcher(json);
            data.find();
            // The reply carries result code 0000 and, as responsedata, the base64 of answer
            // applied to the decoded frame. The header length is the UTF-8 byte count.
            byte[] out = ("{\"lnk_result_cd\":\"0000\",\"responsedata\":\"" + b64(answer.apply(decode(data.group(1)))) + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    protected static List<String> list() {
        // Copy-on-write because server or listener threads add entries while the test thread reads
        // them.
        return new CopyOnWriteArrayList<>();
    }

    protected static Map<String, Object> remote(String data, int port) {
        return Map.of("lnk_remote_host", "127.0.0.1", "lnk_remote_port", port, "data", data);
    }
}
