/*
 * Boots the cmsserver profile with its JMS broker inside the VM and drives it over a raw socket on
 * port 25111, acting as the CMS client. Frames are built with CMSServerMessage and checked with
 * CMSExtractor and ByteBufExtractor. Each frame on the wire is a 4-digit ASCII length followed by
 * that many bytes, which read() relies on. folders() creates a temp directory before the context
 * starts and points the receive and send folders into it. All tests share that directory, so each
 * test uses its own file name.
 */
package mb.fw.net.kftc.file.cmsserver;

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
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.kftc.file.cms.CMSExtractor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * cmsserver 프로파일의 CMS 서버 단독. 소켓으로 클라이언트 역할을 하며 결번 패킷을 재요청/재송신시킨다.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "spring.config.import=classpath:product.properties",
        "spring.profiles.active=cmsserver",
        "network.adaptor.jms.broker-url=vm://cmsservertest?broker.persistent=false&broker.useJmx=false",
        "network.adaptor.kftc-file.cmsserver.bind-port=25111"})
@DirtiesContext
class CMSServerAdaptorTest {

    static final String ORG = "12345678";
    // Chunk size used by packet() to slice test files, 4057 bytes; a file of PACKET*2+100 bytes
    // splits into two full chunks and a 100-byte third one.
    static final int PACKET = 4096 + 4 - 43;
    // Static because the property suppliers registered in folders() read it, and every test later
    // resolves the received and waiting files under it.
    static Path dir;

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) throws IOException {
        // Created inside the DynamicPropertySource method, which runs before the context is built,
        // so the adaptor sees paths in a directory that already exists.
        dir = Files.createTempDirectory("cmsservertest");
        registry.add("network.adaptor.kftc-file.cmsserver.recv-temp-file-path", () -> dir.resolve("recv-temp").toString());
        registry.add("network.adaptor.kftc-file.cmsserver.recv-file-path", () -> dir.resolve("recv").toString());
        registry.add("network.adaptor.kftc-file.cmsserver.send-file-path", () -> dir.resolve("send").toString());
    }

    @Test
    void receivesFileAndAsksAgainForAMissingPacket() throws Exception {
        // 2*4057+100 bytes gives seqs 1 and 2 of full size and seq 3 of 100 bytes, all in block 1.
        byte[] data = new byte[PACKET * 2 + 100];
        new Random(1).nextBytes(data);
        try (Socket socket = new Socket("localhost", 25111)) {
            DataInputStream in = open(socket);
            // Opens a receive ("R") session; the server must answer 0610 before any file info is
            // sent.
            write(socket, admin("0600", "001", "R"));
            assertEquals("0610", CMSExtractor.extractMessageId(read(in)));
            // Announces the file size and a 4096-byte frame size; the server echoes 4096 as the
            // agreed data frame size.
            write(socket, CMSServerMessage.fileInfoRecvRequest(ORG, "R", "CMSMISS1", 4096, data.length));
            assertEquals(4096, CMSExtractor.extractFileInfo_dataframe(read(in)));
            write(socket, CMSServerMessage.dataSend(ORG, "R", "CMSMISS1", packet(data, 1), 1, 1));
            // Seq 2 is skipped on purpose, leaving a gap for the confirm request to find.
            write(socket, CMSServerMessage.dataSend(ORG, "R", "CMSMISS1", packet(data, 3), 1, 3));
            // Asks for a check of block 1 up to seq 3; the reply carries a 3-character field at
            // offset 39 and a per-seq string at offset 42, counted from the start of the length
            // prefix.
            write(socket, CMSServerMessage.missDataConfirmRequest(ORG, "R", "CMSMISS1", 1, 3));
            ByteBuf check = read(in);
            // Expects "001" and "101": in the per-seq string '1' marks a received seq and '0' a
            // missing one, so only seq 2 is flagged.
            assertEquals("001 101", ByteBufExtractor.getStringTrim(check, 39, 3) + " " + ByteBufExtractor.getStringTrim(check, 42, 100));
            // Sends the missing seq 2 as a resend frame, then checks again; "000" with no gaps is
            // expected.
            write(socket, CMSServerMessage.missDataSend(ORG, "R", "CMSMISS1", packet(data, 2), 1, 2));
            write(socket, CMSServerMessage.missDataConfirmRequest(ORG, "R", "CMSMISS1", 1, 3));
            assertEquals("000", ByteBufExtractor.getStringTrim(read(in), 39, 3));
            // Completion request; the server must reply with work admin info "003" before the
            // connection closes.
            write(socket, CMSServerMessage.fileSendCompleteRequest(ORG, "R", "CMSMISS1", "", "", "1217000000", false));
            assertEquals("003", CMSExtractor.extractWorkAdminInfo(read(in)));
        }
        // Read after the socket closes; equality proves seq 2 was written between seqs 1 and 3.
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("recv/" + ORG + "/CMSMISS1")));
    }

    @Test
    void sendsWaitingFileAndResendsAReportedMissingPacket() throws Exception {
        // 101*4057+100 bytes is 102 packets: block 1 holds seqs 1 to 100 and block 2 holds seqs 1
        // and 2, the second only 100 bytes long.
        byte[] data = new byte[PACKET * 101 + 100];
        new Random(2).nextBytes(data);
        // Written before connecting so the file is already waiting in send/ORG when the "S"
        // session opens.
        Path waiting = Files.write(Files.createDirectories(dir.resolve("send/" + ORG)).resolve("CMSSEND1"), data);
        // Keyed by (block-1)*100+seq, so TreeMap order is file order; block 2 seq 1 becomes key
        // 101.
        Map<Integer, byte[]> received = new TreeMap<>();
        List<String> checks = new ArrayList<>();
        try (Socket socket = new Socket("localhost", 25111)) {
            DataInputStream in = open(socket);
            write(socket, admin("0600", "001", "S"));
            assertEquals("0610", CMSExtractor.extractMessageId(read(in)));
            // After 0610 the server pushes the file info without being asked.
            ByteBuf info = read(in);
            assertEquals("CMSSEND1 " + data.length, CMSExtractor.extractFileInfo_filename(info) + " " + CMSExtractor.extractFileInfo_filesize(info));
            write(socket, CMSServerMessage.fileInfoRecvResponse(ORG, "S", "CMSSEND1", 4096, 0));
            // Handles server frames by message ID until a frame with work admin info other than
            // "003" ends the exchange.
            while (true) {
                ByteBuf frame = read(in);
                String msgId = CMSExtractor.extractMessageId(frame);
                int block = CMSExtractor.extractDataSend_blockNo(frame);
                int seq = CMSExtractor.extractDataSend_seq(frame);
                // 0310 and 0320 both carry data; only a 0320 frame for block 1 seq 2 is dropped,
                // so a copy of that packet arriving as 0310 is kept.
                if (msgId.equals("0320") || msgId.equals("0310")) {
                    // 블록 1 의 seq 2 는 못 받은 것으로 둔다
                    if (!(msgId.equals("0320") && block == 1 && seq == 2)) {
                        received.put((block - 1) * 100 + seq, CMSExtractor.extractDataSend_data(frame));
                    }
                } else if (msgId.equals("0620")) {
                    assertEquals("CMSSEND1", CMSExtractor.extractFilename(frame));
                    checks.add(block + "," + seq);
                    StringBuilder result = new StringBuilder();
                    // Builds one character per seq; the first check of block 1 gives 100
                    // characters with a '0' in second place and a miss count of 1.
                    for (int i = 1; i <= seq; i++) {
                        result.append(received.containsKey((block - 1) * 100 + i) ? '1' : '0');
                    }
                    int missCount = (int) result.chars().filter(c -> c == '0').count();
                    write(socket, CMSServerMessage.missDataConfirmResponse(ORG, "S", "CMSSEND1", block, seq, missCount, result.toString()));
                } else if (CMSExtractor.extractWorkAdminInfo(frame).equals("003")) {
                    write(socket, CMSServerMessage.fileSendCompleteResponse(ORG, "S", "CMSSEND1", "", "", "1217000000"));
                } else {
                    // Any other frame must carry "004", which closes the session.
                    assertEquals("004", CMSExtractor.extractWorkAdminInfo(frame));
                    break;
                }
            }
        }
        // Block 1 is checked twice, once with the gap and once after the resend, and block 2 once,
        // up to seq 2.
        assertEquals(List.of("1,100", "1,100", "2,2"), checks);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Concatenating in key order rebuilds the file; a missing or duplicated key would break
        // the byte match.
        for (byte[] packet : received.values()) {
            file.write(packet);
        }
        assertArrayEquals(data, file.toByteArray());
        // The waiting file must be gone from the send folder once the transfer completes.
        assertFalse(Files.exists(waiting));
    }

    @Test
    void aSecondSmallerFileOnOneConnectionKeepsNothingOfTheFirst() throws Exception {
        // Two files with the same name on one connection; the second, 10 bytes long, is far
        // shorter than the first's two full packets.
        byte[] first = new byte[PACKET * 2];
        byte[] second = new byte[10];
        new Random(3).nextBytes(first);
        new Random(4).nextBytes(second);
        try (Socket socket = new Socket("localhost", 25111)) {
            DataInputStream in = open(socket);
            write(socket, admin("0600", "001", "R"));
            read(in);
            for (byte[] data : List.of(first, second)) {
                write(socket, CMSServerMessage.fileInfoRecvRequest(ORG, "R", "CMSTWO01", 4096, data.length));
                read(in);
                // Ceiling division: PACKET*2 bytes gives 2 seqs and 10 bytes gives 1.
                int seqs = (data.length + PACKET - 1) / PACKET;
                for (int seq = 1; seq <= seqs; seq++) {
                    write(socket, CMSServerMessage.dataSend(ORG, "R", "CMSTWO01", packet(data, seq), 1, seq));
                }
                write(socket, CMSServerMessage.missDataConfirmRequest(ORG, "R", "CMSTWO01", 1, seqs));
                read(in);
                write(socket, CMSServerMessage.fileSendCompleteRequest(ORG, "R", "CMSTWO01", "", "", "1217000000", false));
                read(in);
            }
        }
        // The stored file must hold exactly the 10 new bytes, with no length or second packet left
        // from the first file.
        assertArrayEquals(second, Files.readAllBytes(dir.resolve("recv/" + ORG + "/CMSTWO01")));
    }

    @Test
    void sendsAnEmptyWaitingFile() throws Exception {
        // A zero-byte waiting file.
        Path waiting = Files.write(Files.createDirectories(dir.resolve("send/" + ORG)).resolve("CMSEMPT1"), new byte[0]);
        try (Socket socket = new Socket("localhost", 25111)) {
            DataInputStream in = open(socket);
            write(socket, admin("0600", "001", "S"));
            read(in);
            assertEquals(0, CMSExtractor.extractFileInfo_filesize(read(in)));
            write(socket, CMSServerMessage.fileInfoRecvResponse(ORG, "S", "CMSEMPT1", 4096, 0));
            // Even with nothing to send, the server sends one data frame with an empty payload and
            // then a 0620 check.
            assertEquals(0, CMSExtractor.extractDataSend_data(read(in)).length);
            assertEquals("0620", CMSExtractor.extractMessageId(read(in)));
            // Reports seq 1 of block 1 received, with no misses.
            write(socket, CMSServerMessage.missDataConfirmResponse(ORG, "S", "CMSEMPT1", 1, 1, 0, "1"));
            assertEquals("003", CMSExtractor.extractWorkAdminInfo(read(in)));
            write(socket, CMSServerMessage.fileSendCompleteResponse(ORG, "S", "CMSEMPT1", "", "", "1217000000"));
            assertEquals("004", CMSExtractor.extractWorkAdminInfo(read(in)));
        }
        assertFalse(Files.exists(waiting));
    }

    @Test
    void releasesEachInboundFrame() {
        // The handler is built with null collaborators; the frame starts with a reference count of
        // 1.
        ByteBuf frame = CMSServerMessage.dataSend(ORG, "R", "CMSLEAK1", new byte[10], 1, 1);
        new EmbeddedChannel(new CMSServerHandler(ORG, 4096, null, null, null, false)).writeInbound(frame);
        // A count of 0 shows the handler released the inbound buffer.
        assertEquals(0, frame.refCnt());
    }

    static ByteBuf admin(String msgId, String workAdminInfo, String srCode) {
        // The body is the fixed ten-character prefix followed by the three-character work admin
        // info, such as "001".
        return CMSServerMessage.frame(msgId, ORG, srCode, "", ("1217000000" + workAdminInfo).getBytes());
    }

    static byte[] packet(byte[] data, int seq) {
        // Math.min clips the last chunk; for a file of PACKET*2+100 bytes, seq 3 covers bytes
        // 2*PACKET up to 2*PACKET+100.
        return Arrays.copyOfRange(data, (seq - 1) * PACKET, Math.min(data.length, seq * PACKET));
    }

    static DataInputStream open(Socket socket) throws IOException {
        // A missing reply fails with a SocketTimeoutException after 5 seconds instead of hanging
        // the test.
        socket.setSoTimeout(5000);
        return new DataInputStream(socket.getInputStream());
    }

    static void write(Socket socket, ByteBuf frame) throws IOException {
        socket.getOutputStream().write(ByteBufUtil.getBytes(frame));
    }

    static ByteBuf read(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        // The prefix is an ASCII decimal that excludes itself, so "0100" gives a 104-byte array;
        // the prefix stays in front so extractor offsets count from the start of the frame.
        byte[] frame = Arrays.copyOf(length, 4 + Integer.parseInt(new String(length)));
        in.readFully(frame, 4, frame.length - 4);
        return Unpooled.wrappedBuffer(frame);
    }
}
