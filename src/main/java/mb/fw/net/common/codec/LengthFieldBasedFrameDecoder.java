/*
 * Frame decoder that can read the length field as decimal text instead of binary. Only the length
 * parsing is replaced. Frame limits, the length adjustment and byte stripping all stay with the
 * Netty parent, which this class configures through its constructor.
 */
package mb.fw.net.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.charset.StandardCharsets;

/**
 * 길이 필드 기반 프레임 디코더. stringValueUse 이면 길이 필드를 ASCII 숫자 문자열로 읽고
 * (예: "0020"), 아니면 Netty 의 디코더와 같이 binary 값으로 읽는다.
 */
public class LengthFieldBasedFrameDecoder extends io.netty.handler.codec.LengthFieldBasedFrameDecoder {

    final boolean stringValueUse;

    public LengthFieldBasedFrameDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength,
                                        int lengthAdjustment, int initialBytesToStrip, boolean stringValueUse) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
        this.stringValueUse = stringValueUse;
    }

    @Override
    protected long getUnadjustedFrameLength(ByteBuf buf, int offset, int length, java.nio.ByteOrder order) {
        if (!stringValueUse) {
            return super.getUnadjustedFrameLength(buf, offset, length, order);
        }
        // The field bytes are read as US-ASCII and trimmed, so a 4-byte field " 128" gives 128.
        // The byte order argument is ignored in this mode.
        String value = buf.toString(offset, length, StandardCharsets.US_ASCII).trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Any field text that Long.parseLong rejects, such as spaces only or letters, fails
            // the frame with CorruptedFrameException.
            throw new CorruptedFrameException("length field is not a number: " + value);
        }
    }
}
