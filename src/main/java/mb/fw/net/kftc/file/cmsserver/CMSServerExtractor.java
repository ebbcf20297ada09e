package mb.fw.net.kftc.file.cmsserver;

import io.netty.buffer.ByteBuf;

import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.kftc.file.cms.CMSExtractor;

/**
 * CMS 센터(서버) 측 전문 필드 추출기. 클라이언트와 같은 CMS 전문 배치를 쓰므로
 * CMSExtractor 가 읽는 필드는 그대로 위임하고, 서버만 읽는 필드(기관코드, 송수신구분)만 직접 읽는다.
 */
public class CMSServerExtractor {

	public static String extractMessageId(ByteBuf bb) {
		return CMSExtractor.extractMessageId(bb);
	}

	public static String extractResponseCode(ByteBuf bb) {
		return CMSExtractor.extractResponseCode(bb);
	}

	public static String extractWorkAdminInfo(ByteBuf bb) {
		return CMSExtractor.extractWorkAdminInfo(bb);
	}

	// 기관코드 7..14
	public static String extractOrgCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 7, 8);
	}

	// 송수신 구분 20 (센터 기준 S:송신, R:수신)
	public static String extractSRCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 20, 1);
	}

	public static String extractFilename(ByteBuf bb) {
		return CMSExtractor.extractFilename(bb);
	}

	public static long extractFileInfo_filesize(ByteBuf bb) {
		return CMSExtractor.extractFileInfo_filesize(bb);
	}

	public static int extractFileInfo_dataframe(ByteBuf bb) {
		return CMSExtractor.extractFileInfo_dataframe(bb);
	}

	public static int extractDataSend_blockNo(ByteBuf bb) {
		return CMSExtractor.extractDataSend_blockNo(bb);
	}

	public static int extractDataSend_seq(ByteBuf bb) {
		return CMSExtractor.extractDataSend_seq(bb);
	}

	public static byte[] extractDataSend_data(ByteBuf bb) {
		return CMSExtractor.extractDataSend_data(bb);
	}
}
