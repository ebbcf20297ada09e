/*
 * Runs the client application under the cms profile on web port 8310 and, before all tests, a
 * second application without web under the cmsserver profile listening on 25101. Both get folders
 * under one temporary directory; the client gets its folders through a DynamicPropertySource. Each
 * test posts a request map to /kftc/cms/request or /kftc/cms/reRequest through call, then checks
 * the ack codes, the received or removed files and, in places, the captured log. The client
 * adaptor bean is shared, so every test that points it elsewhere restores 25101 in finally.
 * dropProxy and relay build a proxy that cuts the first connection's server-to-client stream after
 * a set number of bytes.
 */
package mb.fw.net.kftc.file.cms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kftc.standin.FileCenterStandIn;
import mb.fw.net.NetworkAdaptorApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * cms 프로파일의 CMS 클라이언트를 /kftc/cms 로 부르고, 상대는 cmsserver 프로파일로 띄운 프로젝트의 CMS 서버
 * (FI/FC 는 stubs 의 FileCenterStandIn).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.config.import=classpath:product.properties",
        "spring.profiles.active=cms",
        "server.port=8310",
        "network.adaptor.jms.broker-url=vm://cmsclienttest?broker.persistent=false&broker.useJmx=false",
        "network.adaptor.kftc-file.cms.remote-port=25101",
        "network.adaptor.kftc-file.cms.request-wait-time-out-sec=10",
        "logging.level.mb.fw.net.kftc.file.cms.controller=DEBUG"})
@DirtiesContext
@ExtendWith(OutputCaptureExtension.class)
class CMSRestControllerTest {

    static final String ORG = "12345678";
    // Created once when the class loads, before either application starts, so both contexts can be
    // given paths inside it.
    static final Path DIR = tempDir();
    // A context of its own, separate from the test's, closed in stopCenter.
    static ConfigurableApplicationContext center;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    @Qualifier("adaptor")
    CMSNetworkAdaptor adaptor;

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) {
        // The suppliers resolve against DIR when the client context starts, so these folders sit
        // beside the center ones.
        registry.add("network.adaptor.kftc-file.cms.send-temp-file-path", () -> DIR.resolve("client/send-temp").toString());
        registry.add("network.adaptor.kftc-file.cms.recv-temp-file-path", () -> DIR.resolve("client/recv-temp").toString());
        registry.add("network.adaptor.kftc-file.cms.recv-file-path", () -> DIR.resolve("client/recv").toString());
    }

    @BeforeAll
    static void startCenter() {
        // Its vm broker name differs from the client's, so the two contexts do not share an in-VM
        // broker.
        center = new SpringApplicationBuilder(NetworkAdaptorApplication.class).web(WebApplicationType.NONE).profiles("cmsserver").run(
                "--spring.config.import=classpath:product.properties",
                "--network.adaptor.jms.broker-url=vm://cmscentertest?broker.persistent=false&broker.useJmx=false",
                "--network.adaptor.kftc-file.cmsserver.bind-port=25101",
                "--network.adaptor.kftc-file.cmsserver.recv-temp-file-path=" + DIR.resolve("center/recv-temp"),
                "--network.adaptor.kftc-file.cmsserver.recv-file-path=" + DIR.resolve("center/recv"),
                "--network.adaptor.kftc-file.cmsserver.send-file-path=" + DIR.resolve("center/send"));
    }

    @AfterAll
    static void stopCenter() {
        center.close();
    }

    @Test
    void sendsFileOfTwoBlocksAndReRequestResendsTheTempFile() throws Exception {
        // 101 × 4057 + 1000 = 410,757 bytes.
        byte[] data = random(101 * 4057 + 1000);
        Map<String, Object> ack = call("/kftc/cms/request", "S", "CMSSEND1", Base64.getEncoder().encodeToString(data));
        assertEquals("0000", ack.get("lnk_result_cd"));
        Path received = DIR.resolve("center/recv/" + ORG + "/CMSSEND1");
        assertArrayEquals(data, Files.readAllBytes(received));

        // Deleting the arrival means the reRequest check passes only if the file is sent again;
        // reRequest goes out with null sr_flag and null data.
        Files.delete(received);
        assertEquals("0000", call("/kftc/cms/reRequest", null, "CMSSEND1", null).get("lnk_result_cd"));
        assertArrayEquals(data, Files.readAllBytes(received));
    }

    @Test
    void receivesEveryWaitingFileAndTheCenterRemovesThem() throws Exception {
        Path waiting = Files.createDirectories(DIR.resolve("center/send/" + ORG));
        // 486,840 bytes and 10 bytes. Flag R with no file name takes every file waiting for ORG.
        byte[] first = random(120 * 4057);
        byte[] second = random(10);
        Files.write(waiting.resolve("CMSRECV1"), first);
        Files.write(waiting.resolve("CMSRECV2"), second);

        Map<String, Object> ack = call("/kftc/cms/request", "R", null, null);
        assertEquals("0000", ack.get("lnk_result_cd"));
        // The order of receipt is not fixed, hence the any-order match.
        assertThat((List<String>) ack.get("recvCompleteFiles")).containsExactlyInAnyOrder("CMSRECV1", "CMSRECV2");
        assertArrayEquals(first, Files.readAllBytes(DIR.resolve("client/recv/CMSRECV1")));
        assertArrayEquals(second, Files.readAllBytes(DIR.resolve("client/recv/CMSRECV2")));
        // The center removes each file once it is delivered.
        assertEquals(0, Files.list(waiting).count());
    }

    @Test
    void droppedReceiveResumesFromTheBytesAlreadyReceived(CapturedOutput output) throws Exception {
        // 1,014,250 bytes, more than the 500,000 the proxy forwards on the first connection, so
        // the client must reconnect.
        byte[] data = random(250 * 4057);
        Files.write(Files.createDirectories(DIR.resolve("center/send/" + ORG)).resolve("CMSDROP1"), data);
        // The proxy on 25103 forwards to 25101. Closing it at the end of try makes accept throw,
        // which stops its acceptor.
        try (ServerSocket proxy = dropProxy(25103, 25101, 500_000)) {
            adaptor.setRemotePort(25103);
            Map<String, Object> ack = call("/kftc/cms/request", "R", null, null);
            assertEquals("0000", ack.get("lnk_result_cd"));
            assertEquals(List.of("CMSDROP1"), ack.get("recvCompleteFiles"));
        } finally {
            adaptor.setRemotePort(25101);
        }
        // Besides byte equality, the log must show the reconnect and a resume point of 405700,
        // which is below the 500,000-byte cut.
        assertArrayEquals(data, Files.readAllBytes(DIR.resolve("client/recv/CMSDROP1")));
        // 업무개시의 송신자 암호(encPwdCMSTA): 평문과 키는 출력되지 않는다
        assertThat(output.getOut()).contains("resend process - reconnect1", "already received : 405700").doesNotContain("암호평문", "암호키");
    }

    @Test
    void inquiryAndCancelAnswerFromTheStandIn(CapturedOutput output) throws Exception {
        // The file must already sit in center/recv/<ORG> so that FileCenterStandIn, started on
        // 25102 in cms mode, can find it.
        Files.write(Files.createDirectories(DIR.resolve("center/recv/" + ORG)).resolve("CMSFIFC1"), random(10));
        try (FileCenterStandIn standIn = new FileCenterStandIn(25102, DIR.resolve("center/recv").toString(), "cms").start()) {
            adaptor.setRemotePort(25102);
            // Order matters: FC removes the file, after which FI answers 415 and a second FC
            // answers 511 with E008.
            assertEquals("000", call("/kftc/cms/request", "FI", "CMSFIFC1", null).get("cms_result_cd"));
            assertEquals("000", call("/kftc/cms/request", "FC", "CMSFIFC1", null).get("cms_result_cd"));
            assertEquals("415", call("/kftc/cms/request", "FI", "CMSFIFC1", null).get("cms_result_cd"));
            Map<String, Object> cancel = call("/kftc/cms/request", "FC", "CMSFIFC1", null);
            assertEquals("511", cancel.get("cms_result_cd"));
            assertEquals("E008", cancel.get("lnk_result_cd"));
            // The DEBUG level set for the controller package makes the request line appear in the
            // log; the password sent by call must not appear.
            assertThat(output.getOut()).contains("fileRequest : Request(").doesNotContain("PASS1234");
        } finally {
            adaptor.setRemotePort(25101);
        }
    }

    @Test
    void refusedConnectionIsE001AndUnsafeFileNameIsRefused() throws Exception {
        try {
            // Nothing here listens on 25109, so the connection is refused and E001 comes back.
            adaptor.setRemotePort(25109);
            assertEquals("E001", call("/kftc/cms/request", "S", "CMSREF01", "QUJD").get("lnk_result_cd"));
        } finally {
            adaptor.setRemotePort(25101);
        }
        // A name that climbs out of the folder gets E004, and no CMSBAD1 appears under client.
        Map<String, Object> ack = call("/kftc/cms/request", "S", "../CMSBAD1", "QUJD");
        assertEquals("E004", ack.get("lnk_result_cd"));
        assertThat((String) ack.get("lnk_result_msg")).contains("Invalid file name");
        assertFalse(Files.exists(DIR.resolve("client/CMSBAD1")));
    }

    Map<String, Object> call(String path, String srFlag, String fileName, String data) {
        // Every request carries ORG and fixed credentials; a null srFlag, fileName or data goes in
        // as a null value.
        Map<String, String> request = new HashMap<>();
        request.put("lnk_interface_id", "IF_CMS");
        request.put("lnk_transaction_id", "T1");
        request.put("org_code", ORG);
        request.put("user_name", "CMSUSER01");
        request.put("user_password", "PASS1234");
        request.put("sr_flag", srFlag);
        request.put("file_name", fileName);
        request.put("data", data);
        return rest.withBasicAuth("admin", "adminpass").postForObject(path, request, Map.class);
    }

    // Seeded with the size, so equal sizes give equal bytes on every run.
    static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    static Path tempDir() {
        try {
            // The checked exception is wrapped so the method can serve as a static field
            // initializer.
            return Files.createTempDirectory("cmstest");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // 중계 : 첫 연결만 서버 -> 클라이언트 방향 limit 바이트 뒤에 끊는다
    static ServerSocket dropProxy(int port, int target, long limit) throws IOException {
        // Bound before returning, so a client can connect as soon as the caller has the socket.
        ServerSocket proxy = new ServerSocket(port);
        Thread acceptor = new Thread(() -> {
            // Only the first accepted connection gets limit; every later one is relayed in full.
            long first = limit;
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    Socket server = new Socket("localhost", target);
                    // Each connection gets two relay threads, one per direction, and the loop goes
                    // straight back to accept.
                    relay(client, server, Long.MAX_VALUE);
                    relay(server, client, first);
                    first = Long.MAX_VALUE;
                } catch (IOException e) {
                    // accept throws once the caller closes the proxy, and a failed connect to the
                    // target throws too; either ends this thread.
                    return;
                }
            }
        });
        // Daemon, so a blocked accept cannot keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy;
    }

    static void relay(Socket from, Socket to, long limit) {
        Thread t = new Thread(() -> {
            // Try-with-resources closes both sockets when this direction ends, which also stops
            // the relay running the other way.
            try (Socket a = from; Socket b = to; InputStream in = a.getInputStream(); OutputStream out = b.getOutputStream()) {
                byte[] buf = new byte[4096];
                long sent = 0;
                int n;
                // Each read is capped at limit - sent, so no more than limit bytes pass. With
                // limit 500,000 and a 4096-byte buffer, 122 full reads reach 499,712 and the last
                // read takes at most 288.
                while (sent < limit && (n = in.read(buf, 0, (int) Math.min(buf.length, limit - sent))) > 0) {
                    out.write(buf, 0, n);
                    sent += n;
                }
            } catch (IOException e) {
                // 끊김
            }
        });
        // Daemon, so a hung relay does not hold up JVM exit.
        t.setDaemon(true);
        t.start();
    }
}
