/*
 * Static readers that pull fixed-position fields out of a received frame by passing an offset and
 * a width to ByteBufExtractor, getting back trimmed text or parsed numbers. The same offsets mean
 * different fields in different message types, so a caller has to know which message it holds
 * before choosing a reader.
 */
package mb.fw.net.kftc.file.batch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import mb.fw.net.common.util.ByteBufExtractor;

public class BatchExtractor {
	
	public static String extractMessageId(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 17, 4);
	}
	
	public static String extractWorkCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 4, 3);
	}
	
	public static String extractResponseCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 31, 3);
	}
	
	public static String extractWorkAdminInfo(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 44, 3);
	}
	
	public static String extractFileInquiryResultCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 53, 3);
	}
	
	public static String extractFileCancelResultCode(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 50, 3);
	}
	
	public static String extractFilename(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 23, 8);
	}
	

	/**
	 * The filename (34, 8), filesize (42, 12) and dataframe (54, 4) fields sit back to back, each
	 * starting where the previous one ends: 34+8=42 and 42+12=54.
	 */
	public static String extractFileInfo_filename(ByteBuf bb) {
		return ByteBufExtractor.getStringTrim(bb, 34, 8);
	}
	
	public static long extractFileInfo_filesize(ByteBuf bb) {
		return ByteBufExtractor.getStringToLong(bb, 42, 12);
	}
	
	public static int extractFileInfo_dataframe(ByteBuf bb) {
		return ByteBufExtractor.getStringToInt(bb, 54, 4);
	}
	
	public static int extractDataSend_seq(ByteBuf bb) {
		return ByteBufExtractor.getStringToInt(bb, 38, 3);
	}
	
	public static int extractDataSend_blockNo(ByteBuf bb) {
		return ByteBufExtractor.getStringToInt(bb, 34, 4);
	}

	// The data length field (offset 41, 4 chars) precedes the payload at offset 45
	public static byte[] extractDataSend_data(ByteBuf bb) {
		// Netty's getBytes copies the bytes, so the array stays valid after the buffer is
		// released. A length that reaches past the buffer's capacity makes it throw
		// IndexOutOfBoundsException.
		int length = ByteBufExtractor.getStringToInt(bb, 41, 4);
		return ByteBufUtil.getBytes(bb, 45, length);
	}
	
	
}
