/*
 * Boots the batchserver profile listening on 24111 with its folders under target/kftc-j21, which
 * the static initializer clears once. The socket tests play the client side by hand over a
 * blocking socket: workStart, file information, data frames and missing-data checks, completion,
 * then workEnd. Frames are built with BatchServerMessage and replies are parsed with
 * BatchExtractor. read takes one frame by its four-digit ASCII length prefix, send writes one
 * whole ByteBuf, and packet cuts a file into PACKET-byte pieces, numbered 100 sequences per block.
 * The last test runs BatchServerHandler in an EmbeddedChannel to check that inbound frames are
 * released.
 */
package mb.fw.net.kftc.file.batchserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import mb.fw.net.kftc.file.batch.BatchExtractor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.util.FileSystemUtils;

/**
 * The batch server (batchserver profile) with a client socket in the test, a missing packet asked
 * again and resent in both directions.
 */
@DirtiesContext
@SpringBootTest(properties = {
		"spring.config.import=classpath:product.properties",
		"spring.profiles.active=batchserver",
		"server.port=0",
		"network.adaptor.jms.broker-url=vm://batchserver-j21?broker.persistent=false&broker.useJmx=false",
		"network.adaptor.kftc-file.batchserver.bind-port=24111",
		"network.adaptor.kftc-file.batchserver.recv-temp-file-path=target/kftc-j21/recvtemp",
		"network.adaptor.kftc-file.batchserver.recv-file-path=target/kftc-j21/recv",
		"network.adaptor.kftc-file.batchserver.send-file-path=target/kftc-j21/send" })
class BatchServerAdaptorTest {

	static final String ORG = "0991234567";
	// Evaluates to 4055, the number of data bytes packet puts into each sequence.
	static final int PACKET = 4096 + 4 - 45;

	static {
		// Runs once when the class loads, so leftovers from an earlier run do not count as
		// received files.
		FileSystemUtils.deleteRecursively(new java.io.File("target/kftc-j21"));
	}

	@Test
	void receivesAFileAndTakesAMissingPacketAgain() throws Exception {
		// 100 full packets plus 10 bytes: block 1 takes sequences 1 to 100, and block 2 takes a
		// single 10-byte sequence.
		byte[] file = random(PACKET * 100 + 10);
		try (Socket s = new Socket("127.0.0.1", 24111)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			workStart(in, out, "R");
			send(out, BatchServerMessage.fileInfoRecvRequest(ORG, "R", "EB130101", 4096, file.length));
			assertEquals("0640", BatchExtractor.extractMessageId(read(in)));
			for (int seq = 1; seq <= 100; seq++) {
				// Sequence 5 is held back so the first check has exactly one gap to report.
				if (seq != 5) {
					send(out, BatchServerMessage.dataSend(ORG, "R", "EB130101", packet(file, 0, seq), 1, seq));
				}
			}
			send(out, BatchServerMessage.missDataConfirmRequest(ORG, "R", "EB130101", 1, 100));
			ByteBuf check = read(in);
			// The check reply carries the missing count as three digits at offset 41 and a
			// 100-character map from offset 44, in which index 4 (sequence 5) reads '0'.
			assertEquals(1, Integer.parseInt(text(check, 41, 3)));
			assertEquals('0', text(check, 44, 100).charAt(4));
			// After sequence 5 is resent with missDataSend, asking again must bring back 000.
			send(out, BatchServerMessage.missDataSend(ORG, "R", "EB130101", packet(file, 0, 5), 1, 5));
			send(out, BatchServerMessage.missDataConfirmRequest(ORG, "R", "EB130101", 1, 100));
			assertEquals("000", text(read(in), 41, 3));
			// packet(file, 1, 1) starts at (100 + 1 - 1) × 4055 = 405,500, so it carries the
			// trailing 10 bytes as block 2, sequence 1.
			send(out, BatchServerMessage.dataSend(ORG, "R", "EB130101", packet(file, 1, 1), 2, 1));
			send(out, BatchServerMessage.missDataConfirmRequest(ORG, "R", "EB130101", 2, 1));
			assertEquals("000", text(read(in), 41, 3));
			send(out, BatchServerMessage.fileSendCompleteRequest(ORG, "R", "EB130101", "", "", "1217000000", false));
			assertEquals("0610", BatchExtractor.extractMessageId(read(in)));
			workEnd(in, out, "R");
		}
		assertArrayEquals(file, Files.readAllBytes(Paths.get("target/kftc-j21/recv", ORG, "EB130101")));
	}

	@Test
	void sendsTheWaitingFileAndResendsAMissingPacket() throws Exception {
		byte[] file = random(PACKET * 100 + 10);
		// Waiting in send/<ORG>, the file is pushed to the client once work starts in S mode, and
		// it must be gone afterwards.
		Path waiting = Files.createDirectories(Paths.get("target/kftc-j21/send", ORG)).resolve("EB210101");
		Files.write(waiting, file);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (Socket s = new Socket("127.0.0.1", 24111)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			workStart(in, out, "S");
			ByteBuf info = read(in);
			assertEquals("EB210101", BatchExtractor.extractFileInfo_filename(info));
			send(out, BatchServerMessage.fileInfoRecvResponse(ORG, "S", "EB210101", 4096, 0));
			// Indexed by sequence 1 to 100 and reused for each block, so later blocks overwrite
			// the low entries.
			byte[][] block = new byte[101][];
			ByteBuf frame;
			boolean askedAgain = false;
			// Frames are read until message id 0600 ends the transfer. 0620 is a missing-data
			// check, and anything else is stored as data, including a resent sequence.
			while (!"0600".equals(BatchExtractor.extractMessageId(frame = read(in)))) {
				if ("0620".equals(BatchExtractor.extractMessageId(frame))) {
					assertEquals("EB210101", BatchExtractor.extractFilename(frame));
					int last = BatchExtractor.extractDataSend_seq(frame);
					// 첫 블록의 7 번은 받지 못한 것으로 답한다
					String result = !askedAgain && last == 100 ? "1".repeat(6) + "0" + "1".repeat(93) : "1".repeat(last);
					askedAgain = true;
					// The missing-count argument is 1 when the map has a '0' and 0 otherwise.
					// askedAgain makes only the first full block report a gap.
					send(out, BatchServerMessage.missDataConfirmResponse(ORG, "S", "EB210101", BatchExtractor.extractDataSend_blockNo(frame), last, result.contains("0") ? 1 : 0, result));
					// A block is appended only once its check comes back complete, so sequences 1
					// to last go out in order after the resend has filled block[7].
					if (!result.contains("0")) {
						for (int i = 1; i <= last; i++) {
							received.write(block[i]);
						}
					}
				} else {
					block[BatchExtractor.extractDataSend_seq(frame)] = BatchExtractor.extractDataSend_data(frame);
				}
			}
			// The 0600 frame must carry 003. After the completion response, the next frame must
			// carry 004 before workEndResponse is sent.
			assertEquals("003", BatchExtractor.extractWorkAdminInfo(frame));
			send(out, BatchServerMessage.fileSendCompleteResponse(ORG, "S", "EB210101", "", "", "1217000000"));
			ByteBuf end = read(in);
			assertEquals("004", BatchExtractor.extractWorkAdminInfo(end));
			send(out, BatchServerMessage.workEndResponse(ORG, "S", "", "", "", "1217000000"));
		}
		assertArrayEquals(file, received.toByteArray());
		assertFalse(Files.exists(waiting));
	}

	@Test
	void aSecondSmallerFileOnOneConnectionKeepsNothingOfTheFirst() throws Exception {
		// Two packets (8,110 bytes), then 10 bytes, both sent under EB130102 on one connection.
		byte[] first = random(PACKET * 2);
		byte[] second = random(10);
		try (Socket s = new Socket("127.0.0.1", 24111)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			workStart(in, out, "R");
			for (byte[] file : new byte[][] { first, second }) {
				send(out, BatchServerMessage.fileInfoRecvRequest(ORG, "R", "EB130102", 4096, file.length));
				// Replies here are read only to keep the exchange in step; their content is not
				// checked.
				read(in);
				// Rounds up: 8,110 bytes gives 2 sequences and 10 bytes gives 1.
				int seqs = (file.length + PACKET - 1) / PACKET;
				for (int seq = 1; seq <= seqs; seq++) {
					send(out, BatchServerMessage.dataSend(ORG, "R", "EB130102", packet(file, 0, seq), 1, seq));
				}
				send(out, BatchServerMessage.missDataConfirmRequest(ORG, "R", "EB130102", 1, seqs));
				read(in);
				send(out, BatchServerMessage.fileSendCompleteRequest(ORG, "R", "EB130102", "", "", "1217000000", false));
				read(in);
			}
			workEnd(in, out, "R");
		}
		// Exact equality proves that no tail of the 8,110-byte first file survives past the 10
		// bytes of the second.
		assertArrayEquals(second, Files.readAllBytes(Paths.get("target/kftc-j21/recv", ORG, "EB130102")));
	}

	@Test
	void sendsAnEmptyWaitingFile() throws Exception {
		Path waiting = Files.write(Files.createDirectories(Paths.get("target/kftc-j21/send", ORG)).resolve("EB220101"), new byte[0]);
		try (Socket s = new Socket("127.0.0.1", 24111)) {
			// A five-second read timeout makes a missing frame fail the test instead of blocking
			// it.
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			workStart(in, out, "S");
			assertEquals(0, BatchExtractor.extractFileInfo_filesize(read(in)));
			send(out, BatchServerMessage.fileInfoRecvResponse(ORG, "S", "EB220101", 4096, 0));
			// Even an empty file goes out as one data frame with no data, followed by a 0620 check
			// answered with the map "1".
			assertEquals(0, BatchExtractor.extractDataSend_data(read(in)).length);
			assertEquals("0620", BatchExtractor.extractMessageId(read(in)));
			send(out, BatchServerMessage.missDataConfirmResponse(ORG, "S", "EB220101", 1, 1, 0, "1"));
			assertEquals("003", BatchExtractor.extractWorkAdminInfo(read(in)));
			send(out, BatchServerMessage.fileSendCompleteResponse(ORG, "S", "EB220101", "", "", "1217000000"));
			assertEquals("004", BatchExtractor.extractWorkAdminInfo(read(in)));
		}
		assertFalse(Files.exists(waiting));
	}

	@Test
	void releasesEachInboundFrame() {
		ByteBuf frame = BatchServerMessage.dataSend(ORG, "R", "EB130103", new byte[10], 1, 1);
		// writeInbound hands the frame to the handler, and a reference count of 0 afterwards shows
		// that the handler released it.
		new EmbeddedChannel(new BatchServerHandler(ORG, 4096, null, null, null, false)).writeInbound(frame);
		assertEquals(0, frame.refCnt());
	}

	static void workStart(DataInputStream in, OutputStream out, String srCode) throws IOException {
		// Built from workStartResponse, then "0600" is written over the four bytes at offset 17
		// before sending; the server must answer with response code 000.
		ByteBuf start = BatchServerMessage.workStartResponse(ORG, srCode, "", "TESTUSER", "", "1217000000");
		start.setBytes(17, "0600".getBytes());
		send(out, start);
		assertEquals("000", BatchExtractor.extractResponseCode(read(in)));
	}

	static void workEnd(DataInputStream in, OutputStream out, String srCode) throws IOException {
		send(out, BatchServerMessage.workEndRequest(ORG, srCode, "", "", "", "1217000000"));
		assertEquals("004", BatchExtractor.extractWorkAdminInfo(read(in)));
	}

	static byte[] packet(byte[] file, int block, int seq) {
		// Blocks count from 0 here: block 1, seq 1 starts at 100 × 4055 = 405,500. min() shortens
		// the last piece to what is left of the file.
		int from = (block * 100 + seq - 1) * PACKET;
		return java.util.Arrays.copyOfRange(file, from, Math.min(file.length, from + PACKET));
	}

	static byte[] random(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	static String text(ByteBuf buf, int index, int length) {
		// Reads by absolute index, so the reader index does not matter and offsets count from the
		// start of the length prefix.
		return buf.toString(index, length, java.nio.charset.StandardCharsets.US_ASCII);
	}

	static void send(OutputStream out, ByteBuf buf) throws IOException {
		// getBytes copies the readable bytes without moving the reader index, and flush pushes
		// each frame out at once.
		out.write(ByteBufUtil.getBytes(buf));
		out.flush();
	}

	static ByteBuf read(DataInputStream in) throws IOException {
		// The prefix is four ASCII digits giving the length of what follows; "0100" gives a
		// 104-byte array. The prefix stays in the returned buffer so offsets such as 17, 41 and 44
		// line up with the frame. readFully blocks until the whole frame arrives, or fails at end
		// of stream.
		byte[] len = new byte[4];
		in.readFully(len);
		byte[] frame = new byte[4 + Integer.parseInt(new String(len))];
		System.arraycopy(len, 0, frame, 0, 4);
		in.readFully(frame, 4, frame.length - 4);
		return Unpooled.wrappedBuffer(frame);
	}
}
