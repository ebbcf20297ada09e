/*
 * Reads and writes header fields of a fixed-length message at configured byte positions. Spring
 * binds the four arrays from properties under the extractor prefix, through the setters. Only the
 * first element of each array is used. A missing property leaves its array null, so the matching
 * method then throws.
 */
package mb.fw.net.fixedlength;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import mb.fw.net.common.NetworkExtractor;
import mb.fw.net.common.util.ByteBufExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(
        prefix = "network.adaptor.tcp-message.fixed-length.extractor"
        ,ignoreUnknownFields = true
)
public class FixedLengthExtractor implements NetworkExtractor {
	private static final Logger log = LoggerFactory.getLogger(FixedLengthExtractor.class);
    /**
     * Start offset of the message id, read from element 0 only.
     */
    int[] messageId;
    /**
     * Length of the message id in bytes, paired with messageId[0].
     */
    int[] messageIdLen;
    int[] workCode;
    int[] workCodeLen;
    /**
     * For example, messageId=[4] and messageIdLen=[10] yields the text of bytes 4 to 13, counted
     * from the start of the buffer.
     */
    @Override
    public String extractMessageId(final ByteBuf buf) {
        return ByteBufExtractor.getString(buf, this.messageId[0], this.messageIdLen[0]);
    }
    
    @Override
    public void injectMessageId(final ByteBuf buf , final byte[] bytes) {
    	// An absolute write: the reader and writer indexes stay unchanged, and bytes.length bytes
    	// are written whatever messageIdLen holds.
    	buf.setBytes(this.messageId[0],  bytes);
    }

    @Override
    public String extractWorkCode(final ByteBuf buf) {
        // Same scheme as extractMessageId, with offset workCode[0] and length workCodeLen[0].
        return ByteBufExtractor.getString(buf, this.workCode[0], this.workCodeLen[0]);
    }

    @Override
    public String toString() {
        return "FixedLengthExtractor(messageId=" + Arrays.toString(getMessageId()) + ", messageIdLen=" + Arrays.toString(getMessageIdLen()) + ", workCode=" + Arrays.toString(getWorkCode()) + ", workCodeLen=" + Arrays.toString(getWorkCodeLen()) + ")";
    }

    public void setMessageId(final int[] messageId) {
        this.messageId = messageId;
    }

    public int[] getMessageId() {
        return this.messageId;
    }

    public void setMessageIdLen(final int[] messageIdLen) {
        this.messageIdLen = messageIdLen;
    }

    public int[] getMessageIdLen() {
        return this.messageIdLen;
    }

    public void setWorkCode(final int[] workCode) {
        this.workCode = workCode;
    }

    public int[] getWorkCode() {
        return this.workCode;
    }

    public void setWorkCodeLen(final int[] workCodeLen) {
        this.workCodeLen = workCodeLen;
    }

    public int[] getWorkCodeLen() {
        return this.workCodeLen;
    }
}
