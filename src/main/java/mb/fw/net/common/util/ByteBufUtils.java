/*
 * Converts Netty ByteBufs to and from Base64 text and logs buffer contents with an arrow for
 * inbound or outbound traffic. printPretty logs either a hex dump or the decoded text plus byte
 * count, tagged by code and a workName right-padded to 25 characters. printPrettySimple logs only
 * the byte count followed by a caller-supplied suffix. The reading methods take bytes by absolute
 * index and never move the reader index.
 */
package mb.fw.net.common.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;
import java.util.Base64;

import mb.fw.net.common.et.TransferType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteBufUtils {

  private static final Logger log = LoggerFactory.getLogger(ByteBufUtils.class);

  /**
   * Basic RFC 4648 coders with no line breaks, shared by all callers.
   */
  public static Base64.Decoder base64Decoder = Base64.getDecoder();
  public static Base64.Encoder base64Encoder = Base64.getEncoder();

  /**
   * Unpooled.wrappedBuffer wraps the decoded array without copying; malformed Base64 makes the
   * decoder throw IllegalArgumentException.
   */
  public static ByteBuf base64DecodeByteBuff(String base64Str) {
    byte[] bytes = base64Decoder.decode(base64Str);
    return Unpooled.wrappedBuffer(bytes);
  }

  public static String base64EncodeByteBuff(ByteBuf bytebuf) {
    int length = bytebuf.readableBytes();
    byte[] bytes = new byte[length];
    // Copies readableBytes() bytes from index 0, not readerIndex, leaving indexes untouched; for
    // example 3 bytes encode to 4 Base64 characters.
    bytebuf.getBytes(0, bytes);
    return base64Encoder.encodeToString(bytes);
  }

  public static void printPretty(TransferType type, ByteBuf buff, String code, String workName,
      boolean hexMode, Charset charset) {
    // A null type throws NullPointerException from the switch, and any constant other than INBOUND
    // or OUTBOUND logs nothing.
    switch (type) {
      case INBOUND:
        // prettyHexDump spans several lines, hence the leading newline before the tag.
        if (hexMode) {
          log.info("\n[" + code + "] "
              + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : <---- \n" + ByteBufUtil.prettyHexDump(buff));
        } else {
          // Copies from index 0 without moving indexes, so the logged length equals
          // readableBytes().
          byte[] dst = new byte[buff.readableBytes()];
          buff.getBytes(0, dst);
          // Null charset means the platform default decoding, which is what the five-argument
          // overload always requests.
          if (charset == null) {
            log.info("[" + code + "] "
                + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
                + " : <---- [" + new String(dst) + "] " + dst.length);

          } else {
            log.info("[" + code + "] "
                + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
                + " : <---- [" + new String(dst, charset) + "] " + dst.length);

          }
        }
        break;

      case OUTBOUND:
        if (hexMode) {
          log.info("\n[" + code + "] "
              + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : ----> \n" + ByteBufUtil.prettyHexDump(buff));
        } else {
          byte[] dst = new byte[buff.readableBytes()];
          buff.getBytes(0, dst);
          if (charset == null) {
            log.info("[" + code + "] "
                + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
                + " : ----> [" + new String(dst) + "] " + dst.length);


          } else {
            log.info("[" + code + "] "
                + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
                + " : ----> [" + new String(dst, charset) + "] " + dst.length);

          }
        }
        break;

      default:
        break;
    }
  }

  public static void printPretty(TransferType type, ByteBuf buff, String code, String workName,
      boolean hexMode) {
    // Passes a null charset, so text mode decodes with the platform default.
    printPretty(type, buff, code, workName, hexMode, null);
  }

  /**
   * Like printPretty, but text mode logs the length and addLast instead of the content; a 120-byte
   * inbound buffer with addLast "OK" logs " : <---- [120] OK".
   */
  public static void printPrettySimple(TransferType type, ByteBuf buff, String code,
      String workName, boolean hexMode, String addLast) {
    switch (type) {
      case INBOUND:
        if (hexMode) {
          log.info("\n[" + code + "] "
              + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : <---- \n" + ByteBufUtil.prettyHexDump(buff));
        } else {
          // The copied array is used only for its length here.
          byte[] dst = new byte[buff.readableBytes()];
          buff.getBytes(0, dst);
          log.info("[" + code + "] " + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : <---- [" + dst.length + "] " + addLast);
        }
        break;

      case OUTBOUND:
        if (hexMode) {
          log.info("\n[" + code + "] "
              + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : ----> \n" + ByteBufUtil.prettyHexDump(buff));
        } else {
          byte[] dst = new byte[buff.readableBytes()];
          buff.getBytes(0, dst);
          log.info("[" + code + "] " + org.apache.commons.lang3.StringUtils.rightPad(workName, 25)
              + " : ----> [" + dst.length + "] " + addLast);
        }
        break;

      default:
        break;
    }
  }

}
