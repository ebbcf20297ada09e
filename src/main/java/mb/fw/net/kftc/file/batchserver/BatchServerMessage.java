/*
 * Builds outgoing batch messages as Netty buffers. Each factory method joins header() and
 * fixed-width body fields into one ASCII string and passes it to frame(), which prefixes the
 * 4-digit body length. fit() pads or cuts text to a width, and num() zero-pads numbers. The work
 * admin messages all go through workAdmin and differ only in message id and admin info code. Data
 * messages add raw file bytes after the text.
 */
package mb.fw.net.kftc.file.batchserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * 일괄전송 전문 생성기. 서버(센터 역할)와 클라이언트가 같은 전문을 이 클래스로 만든다.
 * 길이(4, ASCII 숫자 = 전체 - 4) + 헤더(30) + 본문, 배치는 BatchExtractor 의 위치와 같다.
 * 헤더의 응답코드는 항상 "000" 이다.
 */
public class BatchServerMessage {

	// 업무구분코드
	static final String WORK_CODE = "BAT";

	// 0600/0610 업무관리 : 전송일시(10) 업무관리정보(3) 송신자명(20) 송신자암호(16)
	static ByteBuf workAdmin(String msgId, String adminInfo, String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr) {
		// adminInfo is added without fit, so it must already be 3 characters; every caller passes
		// a 3-character literal. The body is 10+3+20+16 = 49 characters, so with the 30-character
		// header the length prefix is "0079".
		return frame(header(orgCode, msgId, srCode, fileName) + fit(sendDateStr, 10) + adminInfo + fit(senderName, 20) + fit(password, 16), null);
	}

	public static ByteBuf workStartResponse(String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr) {
		return workAdmin("0610", "001", orgCode, srCode, fileName, senderName, password, sendDateStr);
	}

	// hasNext 이면 002(다음 파일 있음), 아니면 003(마지막 파일)
	public static ByteBuf fileSendCompleteRequest(String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr, boolean hasNext) {
		// For example, hasNext true gives 0600 with info 002, so the receiver expects another file
		// before work end.
		return workAdmin("0600", hasNext ? "002" : "003", orgCode, srCode, fileName, senderName, password, sendDateStr);
	}

	public static ByteBuf fileSendCompleteResponse(String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr) {
		return workAdmin("0610", "003", orgCode, srCode, fileName, senderName, password, sendDateStr);
	}

	public static ByteBuf workEndRequest(String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr) {
		return workAdmin("0600", "004", orgCode, srCode, fileName, senderName, password, sendDateStr);
	}

	public static ByteBuf workEndResponse(String orgCode, String srCode, String fileName, String senderName, String password, String sendDateStr) {
		return workAdmin("0610", "004", orgCode, srCode, fileName, senderName, password, sendDateStr);
	}

	// 0630/0640 파일정보 : 파일명(8) 파일크기(12) 데이터 프레임 크기(4)
	public static ByteBuf fileInfoRecvRequest(String orgCode, String srCode, String fileName, int dataframe, long fileSize) {
		return frame(header(orgCode, "0630", srCode, fileName) + fit(fileName, 8) + num(fileSize, 12) + num(dataframe, 4), null);
	}

	// fileSize 는 수신측이 이미 받은 바이트 수
	public static ByteBuf fileInfoRecvResponse(String orgCode, String srCode, String fileName, int dataframe, long fileSize) {
		return frame(header(orgCode, "0640", srCode, fileName) + fit(fileName, 8) + num(fileSize, 12) + num(dataframe, 4), null);
	}

	// 0320/0310 데이터 : 블록(4) 시퀀스(3) 데이터 길이(4) 데이터
	public static ByteBuf dataSend(String orgCode, String srCode, String fileName, byte[] data, int block, int seq) {
		// The data length field comes from data.length, and the bytes themselves are appended raw
		// by frame() without any charset conversion. data must be non-null here, because
		// data.length is read before frame's null check.
		return frame(header(orgCode, "0320", srCode, fileName) + num(block, 4) + num(seq, 3) + num(data.length, 4), data);
	}

	public static ByteBuf missDataSend(String orgCode, String srCode, String fileName, byte[] data, int block, int seq) {
		return frame(header(orgCode, "0310", srCode, fileName) + num(block, 4) + num(seq, 3) + num(data.length, 4), data);
	}

	// 0620 결번확인 요청 : 블록(4) 마지막 시퀀스(3)
	public static ByteBuf missDataConfirmRequest(String orgCode, String srCode, String fileName, int block, int seq) {
		return frame(header(orgCode, "0620", srCode, fileName) + num(block, 4) + num(seq, 3), null);
	}

	// 0300 결번확인 응답 : 블록(4) 마지막 시퀀스(3) 결번수(3) 시퀀스별 수신여부(100, 1:수신 0:결번)
	public static ByteBuf missDataConfirmResponse(String orgCode, String srCode, String fileName, int block, int seq, int missCount, String missResult) {
		return frame(header(orgCode, "0300", srCode, fileName) + num(block, 4) + num(seq, 3) + num(missCount, 3) + fit(missResult, 100), null);
	}

	static String header(String orgCode, String msgId, String srCode, String fileName) {
		// The widths are 3+10+4+1+1+8+3 = 30. msgId is not fitted, so callers must pass 4
		// characters. The single blank fills the transaction-type byte at index 21.
		return WORK_CODE + fit(orgCode, 10) + msgId + " " + fit(srCode, 1) + fit(fileName, 8) + "000";
	}

	static String fit(String s, int size) {
		// Null becomes "". The text is cut to size and then right-padded with spaces, e.g.
		// fit("AB", 4) = "AB  " and fit("ABCDEF", 4) = "ABCD".
		return StringUtils.rightPad(StringUtils.left(StringUtils.defaultString(s), size), size);
	}

	static String num(long n, int size) {
		// Only pads on the left with '0'; it never truncates. num(7, 4) = "0007", but num(12345,
		// 4) = "12345" is five characters and shifts every later field.
		return StringUtils.leftPad(String.valueOf(n), size, '0');
	}

	static ByteBuf frame(String text, byte[] data) {
		byte[] head = text.getBytes(StandardCharsets.US_ASCII);
		// The length excludes the 4 prefix bytes. For example, a 0620 request is 30 header + 7
		// body = 37, so it is written as "0037" in a 41-byte buffer.
		int length = head.length + (data == null ? 0 : data.length);
		ByteBuf buf = Unpooled.buffer(length + 4);
		buf.writeBytes(num(length, 4).getBytes(StandardCharsets.US_ASCII));
		buf.writeBytes(head);
		if (data != null) {
			buf.writeBytes(data);
		}
		return buf;
	}
}
