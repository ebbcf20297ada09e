/*
 * Static readers for the header and body fields of batch messages received by the center.
 * extractSRCode and extractOrgCode read the buffer directly through ByteBufExtractor; every other
 * method delegates to BatchExtractor with the same argument.
 */
package mb.fw.net.kftc.file.batchserver;

import io.netty.buffer.ByteBuf;

import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.kftc.file.batch.BatchExtractor;

/**
 * 일괄전송 서버(센터 역할)용 필드 추출기. 전문 배치는 BatchExtractor 와 같다.
 * 헤더: 4-6 업무구분(3), 7-16 기관코드(10), 17-20 전문종별(4), 21 거래구분(1), 22 송수신구분(1),
 * 23-30 파일명(8), 31-33 응답코드(3), 본문은 34 부터.
 */
public class BatchServerExtractor {

	public static String extractMessageId(ByteBuf bb) {
		return BatchExtractor.extractMessageId(bb);
	}

	public static String extractResponseCode(ByteBuf bb) {
		return BatchExtractor.extractResponseCode(bb);
	}

	public static String extractWorkAdminInfo(ByteBuf bb) {
		return BatchExtractor.extractWorkAdminInfo(bb);
	}

	// 송수신구분 (센터 기준 S:센터 송신 , R:센터 수신)
	public static String extractSRCode(ByteBuf bb) {
		// Index 22 is the byte that BatchServerMessage.header writes after 4 length digits, 3 work
		// code, 10 org code, 4 message id and 1 blank (4+3+10+4+1 = 22).
		return ByteBufExtractor.getStringTrim(bb, 22, 1);
	}

	public static String extractOrgCode(ByteBuf bb) {
		// The 10-byte org code starts at 7 (4 length digits + 3 work code). Trimming removes the
		// spaces that fit() pads with.
		return ByteBufExtractor.getStringTrim(bb, 7, 10);
	}

	public static String extractFilename(ByteBuf bb) {
		return BatchExtractor.extractFilename(bb);
	}

	public static long extractFileInfo_filesize(ByteBuf bb) {
		return BatchExtractor.extractFileInfo_filesize(bb);
	}

	public static int extractFileInfo_dataframe(ByteBuf bb) {
		return BatchExtractor.extractFileInfo_dataframe(bb);
	}

	public static int extractDataSend_blockNo(ByteBuf bb) {
		return BatchExtractor.extractDataSend_blockNo(bb);
	}

	public static int extractDataSend_seq(ByteBuf bb) {
		return BatchExtractor.extractDataSend_seq(bb);
	}

	public static byte[] extractDataSend_data(ByteBuf bb) {
		return BatchExtractor.extractDataSend_data(bb);
	}
}
