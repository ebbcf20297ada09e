/*
 * Boots the application under the batch profile on a random web port and, before all tests, starts
 * a BatchServerAdaptor outside Spring on 24121, the port the client adaptor's properties name.
 * Each test posts a request map to /kftc/batch/<path> through call, checks the result codes in the
 * reply, then checks the files under the server and client folders. The client adaptor bean is
 * shared, so every test that points it elsewhere puts 24121 back in a finally block. relay and
 * pump form a two-connection proxy that cuts a receive part way.
 */
package mb.fw.net.kftc.file.batch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import kftc.standin.FileCenterStandIn;
import mb.fw.net.kftc.file.batchserver.BatchServerAdaptor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * The batch client (batch profile) through /kftc/batch against the project's batch server, FI/FC
 * against the stand-in, plus the refused connection, the unsafe file name and the resumed receive.
 */
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.config.import=classpath:product.properties",
		"spring.profiles.active=batch",
		"network.adaptor.jms.broker-url=vm://batch-j19?broker.persistent=false&broker.useJmx=false",
		"network.adaptor.kftc-file.batch.remote-port=24121",
		"network.adaptor.kftc-file.batch.connect-timeout-sec=5",
		"network.adaptor.kftc-file.batch.request-wait-time-out-sec=10",
		"network.adaptor.kftc-file.batch.send-temp-file-path=target/kftc-j19/client/sendtemp",
		"network.adaptor.kftc-file.batch.recv-temp-file-path=target/kftc-j19/client/recvtemp",
		"network.adaptor.kftc-file.batch.recv-file-path=target/kftc-j19/client/recv" })
@ExtendWith(OutputCaptureExtension.class)
class BatchRestControllerTest {

	static final Path SERVER = Paths.get("target/kftc-j19/server");
	static final Path CLIENT = Paths.get("target/kftc-j19/client");
	// A plain instance, not a Spring bean, so startServer sets its port and folders by hand.
	static BatchServerAdaptor server = new BatchServerAdaptor();

	@Autowired
	TestRestTemplate rest;

	@Autowired
	BatchNetworkAdaptor adaptor;

	@BeforeAll
	static void startServer() throws Exception {
		// Removes all of target/kftc-j19, client side included, so files left by an earlier run
		// cannot satisfy a read below.
		FileSystemUtils.deleteRecursively(SERVER.getParent());
		server.setBindPort(24121);
		server.setOrgCode("0990000000");
		server.setRecvTempFilePath(SERVER + "/recvtemp");
		server.setRecvFilePath(SERVER + "/recv");
		server.setSendFilePath(SERVER + "/send");
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void sendReRequestInquiryCancelAndReceive(CapturedOutput output) throws Exception {
		// Seeded by its size, so the content is the same on every run.
		byte[] file = random(500_000);
		Path arrived = SERVER.resolve("recv/0991234567/EB130101");
		assertEquals("000", call("request", "S", "0991234567", "EB130101", Base64.getEncoder().encodeToString(file)).get("cms_result_cd"));
		assertArrayEquals(file, Files.readAllBytes(arrived));
		// 업무개시의 송신자 암호: 평문과 키는 출력되지 않는다
		assertFalse(output.getOut().contains("암호평문") || output.getOut().contains("암호키"));

		// Deleting the arrival first means the reRequest check passes only if the file is sent
		// again; reRequest goes out with null data.
		Files.delete(arrived);
		assertEquals("0000", call("reRequest", "S", "0991234567", "EB130101", null).get("lnk_result_cd"));
		assertArrayEquals(file, Files.readAllBytes(arrived));

		// FileCenterStandIn on 24122 serves SERVER/recv. Order matters: FC removes the file, after
		// which FI answers 415 and a second FC answers 511 with E008.
		adaptor.setRemotePort(24122);
		try (FileCenterStandIn center = new FileCenterStandIn(24122, SERVER + "/recv", "batch").start()) {
			assertEquals("000", call("request", "FI", "0991234567", "EB130101", null).get("cms_result_cd"));
			assertEquals("000", call("request", "FC", "0991234567", "EB130101", null).get("cms_result_cd"));
			assertFalse(Files.exists(arrived));
			assertEquals("415", call("request", "FI", "0991234567", "EB130101", null).get("cms_result_cd"));
			Map<?, ?> cancel = call("request", "FC", "0991234567", "EB130101", null);
			assertEquals("511", cancel.get("cms_result_cd"));
			assertEquals("E008", cancel.get("lnk_result_cd"));
		} finally {
			adaptor.setRemotePort(24121);
		}

		// Two files wait in the server's send folder. Flag R with a null file name receives both,
		// and the folder must end empty.
		Path waiting = Files.createDirectories(SERVER.resolve("send/0991234567"));
		byte[] first = random(450_000);
		byte[] second = random(10_000);
		Files.write(waiting.resolve("EB210101"), first);
		Files.write(waiting.resolve("EB220101"), second);
		Map<?, ?> recv = call("request", "R", "0991234567", null, null);
		assertEquals("000", recv.get("cms_result_cd"));
		assertEquals(2, ((List<?>) recv.get("recvCompleteFiles")).size());
		assertArrayEquals(first, Files.readAllBytes(CLIENT.resolve("recv/EB210101")));
		assertArrayEquals(second, Files.readAllBytes(CLIENT.resolve("recv/EB220101")));
		assertEquals(0, Files.list(waiting).count());
	}

	@Test
	void refusedConnectionGivesE001() {
		// Nothing in this test listens on 24129, so the connection is refused.
		adaptor.setRemotePort(24129);
		try {
			assertEquals("E001", call("request", "S", "0991234567", "EB150101", "QUJD").get("lnk_result_cd"));
		} finally {
			adaptor.setRemotePort(24121);
		}
	}

	@Test
	void unsafeFileNameIsRefused() {
		// The name climbs out of the folder, so it is refused with E004 before any file is
		// written.
		Map<?, ?> ack = call("request", "S", "0991234567", "../../x", "QUJD");
		assertEquals("E004", ack.get("lnk_result_cd"));
		assertTrue(((String) ack.get("lnk_result_msg")).contains("Invalid file name"));
		assertFalse(Files.exists(CLIENT.resolve("x")));
	}

	@Test
	void droppedReceiveResumesFromTheBytesAlreadyReceived() throws Exception {
		// The file is larger than the 600,000 bytes the relay lets through on its first
		// connection, so the receive must reconnect to finish.
		byte[] file = random(1_500_000);
		Files.write(Files.createDirectories(SERVER.resolve("send/0997654321")).resolve("EB310101"), file);
		AtomicLong secondTime = new AtomicLong();
		adaptor.setRemotePort(24123);
		try (ServerSocket relay = new ServerSocket(24123)) {
			// Started before the call, so accept is already waiting when the adaptor connects
			// through 24123.
			new Thread(() -> relay(relay, 600_000, secondTime)).start();
			Map<?, ?> recv = call("request", "R", "0997654321", null, null);
			assertEquals("000", recv.get("cms_result_cd"));
		} finally {
			adaptor.setRemotePort(24121);
		}
		assertArrayEquals(file, Files.readAllBytes(CLIENT.resolve("recv/EB310101")));
		// secondTime counts every server-to-client byte of the second connection, frames included.
		// Staying under 1,500,000 shows the receive resumed instead of starting over.
		assertTrue(secondTime.get() < file.length, "second connection carried " + secondTime.get());
	}

	// 첫 연결은 서버 -> 클라이언트 limit 바이트 뒤에 끊고, 두 번째 연결이 나른 바이트를 센다
	static void relay(ServerSocket relay, long limit, AtomicLong secondTime) {
		try {
			// Accepts exactly two connections and joins each to the server on 24121. The
			// client-to-server pump runs on its own thread while this thread pumps back, so the
			// second accept waits until the first connection ends.
			for (int i = 0; i < 2; i++) {
				Socket client = relay.accept();
				Socket center = new Socket("127.0.0.1", 24121);
				new Thread(() -> pump(client, center, Long.MAX_VALUE, null)).start();
				// Only the first connection is cut at limit, and only the second is counted.
				pump(center, client, i == 0 ? limit : Long.MAX_VALUE, i == 0 ? null : secondTime);
			}
		} catch (Exception e) {
			// relay closed
		}
	}

	// Copies until end of stream or until limit is reached. The check comes after each write, so
	// fewer than 8,192 bytes past limit can pass, and the chunk read after that is dropped.
	// Closing both sockets in finally also ends the pump running the other way.
	static void pump(Socket from, Socket to, long limit, AtomicLong count) {
		try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
			byte[] buf = new byte[8192];
			long total = 0;
			for (int n; (n = in.read(buf)) > 0 && total < limit; total += n) {
				out.write(buf, 0, n);
				if (count != null) {
					count.addAndGet(n);
				}
			}
		} catch (Exception e) {
			// closed
		} finally {
			try {
				from.close();
				to.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	// Fills the fields every request carries; null arguments go in as null values, and the reply
	// body comes back as a raw Map.
	Map<?, ?> call(String path, String srFlag, String orgCode, String fileName, String data) {
		Map<String, String> request = new HashMap<>();
		request.put("lnk_interface_id", "IF_BATCH");
		request.put("lnk_transaction_id", "T1");
		request.put("sr_flag", srFlag);
		request.put("org_code", orgCode);
		request.put("file_name", fileName);
		request.put("user_name", "TESTUSER");
		request.put("user_password", "000000");
		request.put("yyyymmdd", "20261217");
		request.put("data", data);
		// The path is appended to /kftc/batch/, for example "request" or "reRequest", and sent
		// with basic auth admin/adminpass.
		return rest.withBasicAuth("admin", "adminpass").postForObject("/kftc/batch/" + path, request, Map.class);
	}

	static byte[] random(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}
}
