package kftc.standin;

// 스탠드인(stand-in): 금융결제원 센터의 파일조회(FI)/파일취소(FC) 응답을 대신한다. 센터의 그 부분은 구할 수 없고,
// 프로젝트의 두 서버 Handler 도 FI/FC 에 답하지 않으므로 로컬 시험용으로만 둔다.

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * 가진 파일(files-path/기관코드/파일명)로 FI/FC 에 답하는 작은 TCP 서버.
 * <pre>
 * 전문 : 길이(4, ASCII 숫자) + 헤더 + 본문. layout "batch" 는 기관코드 10자리, "cms" 는 8자리(헤더가 2바이트 짧다).
 *   헤더 : 업무구분(3) 기관코드(10|8) 전문종별(4) 거래구분(1) 송수신구분(1) 파일명(8) 응답코드(3)
 *   본문 : 요청일자(8) 파일명(8) ...
 * 0700 파일조회 -> 0710, 결과코드 본문+19 (batch 53 , cms 51) : 파일이 있으면 000, 없으면 415
 * 0720 파일취소 -> 0730, 결과코드 본문+16 (batch 50 , cms 48) : 파일이 있으면 files-path/기관코드/cancel 로 옮기고 000, 없으면 511
 * 응답은 요청 전문을 복사하여 전문종별, 응답코드(000), 결과코드만 바꾼다. 연결 하나에 전문 하나씩 답하고 상대가 닫을 때까지 읽는다.
 * 시작 : java -cp target/classes:$(cat target/classpath.txt) kftc.standin.FileCenterStandIn [port] [files-path] [batch|cms]
 * </pre>
 */
public class FileCenterStandIn implements Closeable {

	final int port;
	final Path filesPath;
	final int shift;
	ServerSocket serverSocket;

	public FileCenterStandIn(int port, String filesPath, String layout) {
		this.port = port;
		this.filesPath = Paths.get(filesPath).toAbsolutePath().normalize();
		this.shift = "cms".equalsIgnoreCase(layout) ? 2 : 0;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 24002;
		String filesPath = args.length > 1 ? args[1] : "run/batchserver/recv";
		String layout = args.length > 2 ? args[2] : "batch";
		new FileCenterStandIn(port, filesPath, layout).start();
	}

	public FileCenterStandIn start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("FileCenterStandIn listening on " + port + " , files " + filesPath + " , header shift " + shift);
		Thread acceptor = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					Thread t = new Thread(() -> serve(socket), "standin-conn");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// 닫힘
				}
			}
		}, "standin-accept");
		acceptor.start();
		return this;
	}

	void serve(Socket socket) {
		try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			while (true) {
				byte[] len = new byte[4];
				in.readFully(len);
				byte[] body = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII).trim())];
				in.readFully(body);
				byte[] frame = new byte[4 + body.length];
				System.arraycopy(len, 0, frame, 0, 4);
				System.arraycopy(body, 0, frame, 4, body.length);
				byte[] answer = answer(frame);
				if (answer == null) {
					return;
				}
				out.write(answer);
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			// 상대가 닫았거나 읽을 수 없는 전문
		}
	}

	byte[] answer(byte[] frame) throws IOException {
		String msgId = text(frame, 17 - shift, 4);
		int bodyIndex = 34 - shift;
		String orgCode = text(frame, 7, 10 - shift);
		String fileName = text(frame, bodyIndex + 8, 8);
		String result;
		int resultIndex;
		String answerId;
		Path dir = filesPath.resolve(orgCode).normalize();
		Path file = dir.resolve(fileName).normalize();
		boolean held = !fileName.isEmpty() && dir.startsWith(filesPath) && file.getParent().equals(dir) && Files.isRegularFile(file);
		if ("0700".equals(msgId)) {
			answerId = "0710";
			resultIndex = bodyIndex + 19;
			result = held ? "000" : "415";
		} else if ("0720".equals(msgId)) {
			answerId = "0730";
			resultIndex = bodyIndex + 16;
			if (held) {
				Path cancelDir = Files.createDirectories(dir.resolve("cancel"));
				Files.move(file, cancelDir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
				result = "000";
			} else {
				result = "511";
			}
		} else {
			return null;
		}
		System.out.println("FileCenterStandIn " + msgId + " " + orgCode + "/" + fileName + " -> " + result);
		byte[] answer = Arrays.copyOf(frame, Math.max(frame.length, resultIndex + 3));
		Arrays.fill(answer, frame.length, answer.length, (byte) ' ');
		put(answer, 0, String.format("%04d", answer.length - 4));
		put(answer, 17 - shift, answerId);
		put(answer, 31 - shift, "000");
		put(answer, resultIndex, result);
		return answer;
	}

	static String text(byte[] frame, int index, int length) {
		if (index + length > frame.length) {
			return "";
		}
		return new String(frame, index, length, StandardCharsets.US_ASCII).trim();
	}

	static void put(byte[] frame, int index, String value) {
		byte[] b = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, frame, index, b.length);
	}

	@Override
	public void close() throws IOException {
		if (serverSocket != null) {
			serverSocket.close();
		}
	}
}
