/*
 * Builds CMS messages as ByteBufs for both the center and the client. Each public factory method
 * fixes the message type and, for work admin messages, the work admin code, then delegates to one
 * of four body builders: workAdmin, fileInfo, data or missData. Every builder ends in frame, which
 * prepends the common header and the 4-digit length. Text fields are truncated or right-padded
 * with spaces by text, and numbers are left-padded with zeros by num. The class holds no state, so
 * the methods can be called from any thread.
 */
package mb.fw.net.kftc.file.cmsserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.StringUtils;

/**
 * CMS 전문 생성기. 센터(CMSServerHandler)와 클라이언트(CMSNetworkAdaptor)가 같은 전문을 쓸 때는 이 메소드로 한 번만 만든다.
 * <pre>
 * 길이(4, 이후 바이트 수) 업무구분(3) 기관코드(8) 전문종별(4) 거래구분(1) 송수신구분(1) 파일명(8) 응답코드(3)  = 32
 * 0600/0610 : 전송일시 MMddHHmmss(10) 업무관리정보(3) 송신자명(20) 송신자암호(16)
 * 0630/0640 : 파일명(8) 파일크기(12) 전문크기(4)
 * 0320/0310 : 블록번호(4) 시퀀스(3) 데이터길이(4) 데이터
 * 0620/0300 : 블록번호(4) 최종시퀀스(3) 결번개수(3) 결번데이터(100, 시퀀스당 1자리 1:수신 0:결번)
 * </pre>
 */
public class CMSServerMessage {

	/**
	 * Every header starts with this work code, and every response code field is written as RES_OK,
	 * including in requests.
	 */
	private static final String WORK_CODE = "CMS";
	private static final String RES_OK = "000";
	/**
	 * The miss result string is truncated or space-padded to exactly this width.
	 */
	private static final int MISS_DATA_SIZE = 100;

	// 업무개시 응답 0610/001
	public static ByteBuf workStartResponse(String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr) {
		return workAdmin("0610", "001", orgCode, srCode, fileName, senderName, senderPassword, sendDateStr);
	}

	// 업무종료 요청 0600/004
	public static ByteBuf workEndRequest(String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr) {
		return workAdmin("0600", "004", orgCode, srCode, fileName, senderName, senderPassword, sendDateStr);
	}

	// 업무종료 응답 0610/004
	public static ByteBuf workEndResponse(String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr) {
		return workAdmin("0610", "004", orgCode, srCode, fileName, senderName, senderPassword, sendDateStr);
	}

	// 파일 전송완료 요청 0600/002(다음 파일 있음), 0600/003(마지막 파일)
	public static ByteBuf fileSendCompleteRequest(String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr, boolean hasNext) {
		// hasNext selects the work admin code: true gives 002 and false gives 003, with the same
		// message type 0600.
		return workAdmin("0600", hasNext ? "002" : "003", orgCode, srCode, fileName, senderName, senderPassword, sendDateStr);
	}

	// 파일 전송완료 응답 0610/003
	public static ByteBuf fileSendCompleteResponse(String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr) {
		return workAdmin("0610", "003", orgCode, srCode, fileName, senderName, senderPassword, sendDateStr);
	}

	// 파일정보 수신요청 0630
	public static ByteBuf fileInfoRecvRequest(String orgCode, String srCode, String fileName, int dataframe, long fileSize) {
		return fileInfo("0630", orgCode, srCode, fileName, dataframe, fileSize);
	}

	// 파일정보 수신응답 0640 (fileSize : 이미 받은 바이트 수)
	public static ByteBuf fileInfoRecvResponse(String orgCode, String srCode, String fileName, int dataframe, long fileSize) {
		return fileInfo("0640", orgCode, srCode, fileName, dataframe, fileSize);
	}

	// 데이터 송신 0320
	public static ByteBuf dataSend(String orgCode, String srCode, String fileName, byte[] data, int blockNo, int seq) {
		return data("0320", orgCode, srCode, fileName, data, blockNo, seq);
	}

	// 결번 데이터 송신 0310
	public static ByteBuf missDataSend(String orgCode, String srCode, String fileName, byte[] data, int blockNo, int seq) {
		return data("0310", orgCode, srCode, fileName, data, blockNo, seq);
	}

	// 결번확인 요청 0620
	public static ByteBuf missDataConfirmRequest(String orgCode, String srCode, String fileName, int blockNo, int seq) {
		// A request carries no miss information, so missCount is 0 and the empty result becomes a
		// 100-space field.
		return missData("0620", orgCode, srCode, fileName, blockNo, seq, 0, "");
	}

	// 결번확인 응답 0300
	public static ByteBuf missDataConfirmResponse(String orgCode, String srCode, String fileName, int blockNo, int seq, int missCount, String missResult) {
		return missData("0300", orgCode, srCode, fileName, blockNo, seq, missCount, missResult);
	}

	private static ByteBuf workAdmin(String msgId, String workAdminInfo, String orgCode, String srCode, String fileName, String senderName, String senderPassword, String sendDateStr) {
		// With single-byte characters, the body is 10 + 3 + 20 + 16 = 49 bytes. getBytes() uses
		// the platform default charset, so a multi-byte character in senderName makes the body
		// longer than 49.
		String body = text(sendDateStr, 10) + text(workAdminInfo, 3) + text(senderName, 20) + text(senderPassword, 16);
		return frame(msgId, orgCode, srCode, fileName, body.getBytes());
	}

	private static ByteBuf fileInfo(String msgId, String orgCode, String srCode, String fileName, int dataframe, long fileSize) {
		// The file name appears both in the header and again here in the body, giving 8 + 12 + 4 =
		// 24 bytes. For example, a fileSize of 1234 becomes "000000001234".
		String body = text(fileName, 8) + num(fileSize, 12) + num(dataframe, 4);
		return frame(msgId, orgCode, srCode, fileName, body.getBytes());
	}

	private static ByteBuf data(String msgId, String orgCode, String srCode, String fileName, byte[] data, int blockNo, int seq) {
		// The 11-byte prefix records the real data length. For example, 4085 bytes of data with
		// blockNo 1 and seq 2 gives "0001" "002" "4085".
		byte[] head = (num(blockNo, 4) + num(seq, 3) + num(data.length, 4)).getBytes();
		byte[] body = new byte[head.length + data.length];
		System.arraycopy(head, 0, body, 0, head.length);
		// The data is appended raw after the prefix and is not padded, so the body length varies
		// with the data.
		System.arraycopy(data, 0, body, head.length, data.length);
		return frame(msgId, orgCode, srCode, fileName, body);
	}

	private static ByteBuf missData(String msgId, String orgCode, String srCode, String fileName, int blockNo, int seq, int missCount, String missResult) {
		// Fixed body of 4 + 3 + 3 + 100 = 110 bytes.
		String body = num(blockNo, 4) + num(seq, 3) + num(missCount, 3) + text(missResult, MISS_DATA_SIZE);
		return frame(msgId, orgCode, srCode, fileName, body.getBytes());
	}

	/**
	 * 공통부(32) 를 붙여 전문을 만든다. 길이부는 길이부 뒤의 바이트 수.
	 * 클라이언트만 보내는 전문(업무개시 요청, 파일 조회/취소)도 이 공통부로 만든다.
	 */
	public static ByteBuf frame(String msgId, String orgCode, String srCode, String fileName, byte[] body) {
		// The header is 3 + 8 + 4 + 1 + 1 + 8 + 3 = 28 bytes. The single space fills the
		// transaction type field, and the response code is always "000".
		byte[] head = (text(WORK_CODE, 3) + text(orgCode, 8) + text(msgId, 4) + " " + text(srCode, 1) + text(fileName, 8) + RES_OK).getBytes();
		// Sized exactly, so the buffer is full once the three writes are done.
		ByteBuf buf = Unpooled.buffer(4 + head.length + body.length);
		// The length counts the header and body but not the 4 length bytes themselves. For
		// example, a workAdmin message is 28 + 49 = 77, written as "0077".
		buf.writeBytes(num(head.length + body.length, 4).getBytes());
		buf.writeBytes(head);
		buf.writeBytes(body);
		return buf;
	}

	private static String text(String s, int size) {
		// A null value becomes an empty string, is cut to size and is then padded with spaces. For
		// example, text("AB", 4) gives "AB  " and text("ABCDEF", 4) gives "ABCD".
		return StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(s), size), size);
	}

	private static String num(long n, int size) {
		// Pads with leading zeros but never truncates, so a number wider than size yields a longer
		// field. For example, num(7, 3) gives "007", but num(12345, 4) gives "12345".
		return StringUtils.leftPad(String.valueOf(n), size, '0');
	}
}
