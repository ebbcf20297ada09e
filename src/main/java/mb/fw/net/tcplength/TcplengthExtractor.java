/*
 * Reads the message-id and work-code fields at configured offsets in a buffer and writes a message
 * id back. The offsets and lengths are bound from configuration properties.
 */
package mb.fw.net.tcplength;

import io.netty.buffer.ByteBuf;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import mb.fw.net.common.NetworkExtractor;
import mb.fw.net.common.util.ByteBufExtractor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter @Setter @ToString
@ConfigurationProperties(prefix = "network.adaptor.tcp-message.length.extractor", ignoreUnknownFields = true)
public class TcplengthExtractor implements NetworkExtractor {



  /**
   * Only the first element of each array is used; an empty array makes these methods throw
   * ArrayIndexOutOfBoundsException.
   */
  int[] messageId;
  int[] messageIdLen;
  int[] workCode;
  int[] workCodeLen;

  @Override
  public String extractMessageId(final ByteBuf buf) {
    return ByteBufExtractor.getString(buf, this.messageId[0], this.messageIdLen[0]);
  }

  @Override
  public void injectMessageId(final ByteBuf buf, final byte[] bytes) {
    // Writes at the absolute configured offset and leaves the buffer's reader and writer indexes
    // unchanged.
    buf.setBytes(this.messageId[0], bytes);
  }
  @Override
  public String extractWorkCode(final ByteBuf buf) {
    return ByteBufExtractor.getString(buf, this.workCode[0], this.workCodeLen[0]);
  }



}
