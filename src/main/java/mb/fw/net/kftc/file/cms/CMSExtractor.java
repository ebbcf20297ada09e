/*
 * Pulls single fields out of a fixed-layout message held in a Netty ByteBuf, each static method
 * handing a hard-coded offset and width to ByteBufExtractor. The methods share no state and can be
 * called in any order on the same buffer. Only extractDataSend_data chains two reads: it parses a
 * length, then copies that many bytes.
 */
package mb.fw.net.kftc.file.cms;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import mb.fw.net.common.util.ByteBufExtractor;

public class CMSExtractor {
	
	public static String extractMessageId(ByteBuf bb) {

		return ByteBufExtractor.getStringTrim(bb, 15, 4);
	}
	
	public static String extractWorkCode(ByteBuf bb) {

		return ByteBufExtractor.getStringTrim(bb, 4, 3);
	}	

	public static String extractResponseCode(ByteBuf bb) {

		return ByteBufExtractor.getStringTrim(bb, 29, 3);
	}	
	
	public static String extractWorkAdminInfo(ByteBuf bb) {

		return ByteBufExtractor.getStringTrim(bb, 42, 3);
	}	

	public static String extractFileInquiryResultCode(ByteBuf bb) {

		int loc = 51;
		int size = 3;

		return ByteBufExtractor.getStringTrim(bb, loc, size);
	}	
	
	public static String extractFileCancelResultCode(ByteBuf bb) {

		int loc = 48;
		int size = 3;

		return ByteBufExtractor.getStringTrim(bb, loc, size);
	}	

	public static String extractFilename(ByteBuf bb) {

		int loc = 21;
		int size = 8;

		return ByteBufExtractor.getStringTrim(bb, loc, size);
	}

	/*
	 * fileInfo
	 */
	
	public static String extractFileInfo_filename(ByteBuf bb) {

		// These three fields sit back to back: 8 bytes from 32, 12 from 40, 4 from 52, ending at
		// 55.
		int loc = 32;
		int size = 8;

		return ByteBufExtractor.getStringTrim(bb, loc, size);
	}
	
	public static long extractFileInfo_filesize(ByteBuf bb) {

		int loc = 40;
		int size = 12;

		return ByteBufExtractor.getStringToLong(bb, loc, size);	
	}
	
	public static int extractFileInfo_dataframe(ByteBuf bb) {

		int loc = 52;
		int size = 4;

		return ByteBufExtractor.getStringToInt(bb, loc, size);
	}	
	

	/*
	 * dataSend
	 */
	public static int extractDataSend_seq(ByteBuf bb) {

		int loc = 36;
		int size = 3;

		return ByteBufExtractor.getStringToInt(bb, loc, size);
	}
	
	public static int extractDataSend_blockNo(ByteBuf bb) {

		int loc = 32;
		int size = 4;

		return ByteBufExtractor.getStringToInt(bb, loc, size);
	}
	
	public static byte[] extractDataSend_data(ByteBuf bb) {

		int loc = 39;
		int size = 4;

		int dataLen = ByteBufExtractor.getStringToInt(bb, loc, size);
		
		// The payload begins at 43, right after the 4-byte length field at 39 to 42.
		// ByteBufUtil.getBytes copies by absolute index and leaves the reader index unchanged.
		return ByteBufUtil.getBytes(bb, 43, dataLen);

	}	
}
