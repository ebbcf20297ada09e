/*
 * Static helpers that copy bytes out of a Netty ByteBuf at absolute indexes and turn them into
 * strings or numbers; ByteBufUtil.getBytes with explicit indexes leaves the reader index
 * unchanged. Overloads without a charset decode with the platform default.
 */
package mb.fw.net.common.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufExtractor {

	private static final Logger log = LoggerFactory.getLogger(ByteBufExtractor.class);

	public static String getString(ByteBuf buf, Charset charset) {
		// Starts at index 0, not readerIndex, so it covers the readable region only while
		// readerIndex is 0.
		return new String(ByteBufUtil.getBytes(buf, 0, buf.readableBytes()), charset);
	}

	public static String getString(ByteBuf buf) {
		return new String(ByteBufUtil.getBytes(buf, 0, buf.readableBytes()));
	}

	public static String getString(ByteBuf buf, int start, int length) {
		return new String(ByteBufUtil.getBytes(buf, start, length));
	}

	public static String getStringTrim(ByteBuf buf, int start, int length) {
		String data = new String(ByteBufUtil.getBytes(buf, start, length));
		return org.apache.commons.lang3.StringUtils.trimToEmpty(data);
	}

	/**
	 * Example: bytes " 42 " trim to "42" and return 42; blank or non-numeric text is logged and
	 * then rethrown as NumberFormatException.
	 */
	public static int getStringToInt(ByteBuf buf, int start, int length) {
		String data = new String(ByteBufUtil.getBytes(buf, start, length));
		data = org.apache.commons.lang3.StringUtils.trimToEmpty(data);
		int retInt = 0;
		try {
			retInt = Integer.parseInt(data);
		} catch (NumberFormatException e) {
			log.error("StringToInt NumberFormatException Exception ", e);
			throw e;
		}
		return retInt;
	}

	/**
	 * Same steps as getStringToInt but parses a long, so a field such as "3000000000" beyond
	 * Integer.MAX_VALUE still parses.
	 */
	public static long getStringToLong(ByteBuf buf, int start, int length) {
		String data = new String(ByteBufUtil.getBytes(buf, start, length));
		data = org.apache.commons.lang3.StringUtils.trimToEmpty(data);
		long retInt = 0L;
		try {
			retInt = Long.parseLong(data);
		} catch (NumberFormatException e) {
			log.error("StringToLong( NumberFormatException Exception ", e);
			throw e;
		}
		return retInt;
	}

	public static void main(String[] args) {
		System.out.println(Integer.MAX_VALUE);
	}

}
