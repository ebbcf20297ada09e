/*
 * Reads and writes fields at fixed byte positions in a fixed-length frame, using offsets and
 * lengths bound from configuration under the adaptor prefix plus ".extractor". The adaptor reads
 * the work code and message ID from each request, then writes that ID back into the reply.
 */
package mb.fw.net.test.fixedlength;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import mb.fw.net.common.constant.AdaptorPropPrefix;
import mb.fw.net.common.util.ByteBufExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = AdaptorPropPrefix.TEST_FIXED_LENGTH_ADAPTOR_PREFIX + ".extractor", ignoreUnknownFields = true)
public class FixedlengthTestExtractor {
    private static final Logger log = LoggerFactory.getLogger(FixedlengthTestExtractor.class);

    /**
     * Only index 0 of each array is used: messageId[0] and workCode[0] are byte offsets, and the
     * Len arrays hold the field lengths.
     */
    int[] messageId;
    int[] messageIdLen;
    int[] workCode;
    int[] workCodeLen;

    public String extractMessageId(ByteBuf buf) {
        return ByteBufExtractor.getString(buf, this.messageId[0], this.messageIdLen[0]);
    }

    /**
     * Writes at the absolute offset messageId[0] without moving the buffer's indexes. The length
     * written is that of bytes, not messageIdLen[0].
     */
    public void injectMessageId(ByteBuf buf, byte[] bytes) {
        buf.setBytes(this.messageId[0], bytes);
    }

    public String extractWorkCode(ByteBuf buf) {
        return ByteBufExtractor.getString(buf, this.workCode[0], this.workCodeLen[0]);
    }

    @Override
    public String toString() {
        return "FixedlengthTestExtractor(messageId=" + Arrays.toString(this.getMessageId()) + ", messageIdLen=" + Arrays.toString(this.getMessageIdLen()) + ", workCode=" + Arrays.toString(this.getWorkCode()) + ", workCodeLen=" + Arrays.toString(this.getWorkCodeLen()) + ")";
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
