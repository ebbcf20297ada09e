/*
 * Reads a message id and a work code from fixed positions of a frame buffer and writes a message
 * id back at its position. The offsets and lengths are bound from properties under the
 * network.adaptor.tcp-message.delimiter.extractor prefix, and only the first element of each array
 * is used.
 */
package mb.fw.net.tcpdelimiter;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import mb.fw.net.common.NetworkExtractor;
import mb.fw.net.common.util.ByteBufExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * TcpdelimiterExtractor.
 *
 */
@ConfigurationProperties(prefix = "network.adaptor.tcp-message.delimiter.extractor", ignoreUnknownFields = true)
public class TcpdelimiterExtractor implements NetworkExtractor{

    /**
     * 로그.
     */
    private static final Logger log = LoggerFactory.getLogger(TcpdelimiterExtractor.class);

    /**
     * Message ID 전문위치 시작점.
     */
    int[] messageId;

    /**
     * Message ID Length.
     */
    int[] messageIdLen;

    /**
     * 거래코드 전문위치 시작점.
     */
    int[] workCode;

    /**
     * 거래코드 Length.
     */
    int[] workCodeLen;

    @Override
    public String extractMessageId(ByteBuf buf) {
        // messageId and messageIdLen must each be set with at least one element, or the array
        // access throws before the buffer is read.
        return ByteBufExtractor.getString(buf, messageId[0], messageIdLen[0]);
    }

    @Override
    public void injectMessageId(ByteBuf msg, byte[] messageIdbytes) {
        // Writes every byte of messageIdbytes at the absolute offset messageId[0], regardless of
        // messageIdLen, and leaves the reader and writer indexes unchanged; for example, offset 10
        // with 8 bytes overwrites bytes 10 to 17.
        msg.setBytes(messageId[0], messageIdbytes);
    }

    @Override
    public String extractWorkCode(ByteBuf buf) {
        return ByteBufExtractor.getString(buf, workCode[0], workCodeLen[0]);
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for any unset array, so this works before binding.
        return "TcpdelimiterExtractor(messageId=" + Arrays.toString(getMessageId())
                + ", messageIdLen=" + Arrays.toString(getMessageIdLen())
                + ", workCode=" + Arrays.toString(getWorkCode())
                + ", workCodeLen=" + Arrays.toString(getWorkCodeLen())
                + ")";
    }

    public void setMessageId(int[] messageId) {
        this.messageId = messageId;
    }

    public int[] getMessageId() {
        return messageId;
    }

    public void setMessageIdLen(int[] messageIdLen) {
        this.messageIdLen = messageIdLen;
    }

    public int[] getMessageIdLen() {
        return messageIdLen;
    }

    public void setWorkCode(int[] workCode) {
        this.workCode = workCode;
    }

    public int[] getWorkCode() {
        return workCode;
    }

    public void setWorkCodeLen(int[] workCodeLen) {
        this.workCodeLen = workCodeLen;
    }

    public int[] getWorkCodeLen() {
        return workCodeLen;
    }
}
