/*
 * Builds the pipeline for each server or client channel. It splits hexDelimiters on commas, turns
 * each entry into a delimiter buffer, and adds a DelimiterBasedFrameDecoder followed by a
 * DelimiterTestHandler that is given the shared queue.
 */
package mb.fw.net.test.delimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.util.MTUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelimiterTestInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger log = LoggerFactory.getLogger(DelimiterTestInitializer.class);

    BlockingQueue<ChannelMessage> responseQueue;
    int maxFrameLength;
    String hexDelimiters;

    public DelimiterTestInitializer(BlockingQueue<ChannelMessage> responseQueue
            , int maxFrameLength, String hexDelimiters) {
        this.maxFrameLength = maxFrameLength;
        this.responseQueue = responseQueue;
        this.hexDelimiters = hexDelimiters;
    }

    @Override
    public void initChannel(SocketChannel ch) {
        // 수신된 바이트 스트림을 디코딩해야한다.

        log.info(this.toString());

        // The default "0x0a,0x0d0x0a" gives two entries, and each entry becomes its own delimiter
        // buffer.
        String[] hex = hexDelimiters.split(",");
        ByteBuf[] bufArr = new ByteBuf[hex.length];
        for (int i = 0; i < hex.length; i++) {
            byte[] array = MTUtil.hexToByteArray(hex[i]);
            bufArr[i] = Unpooled.wrappedBuffer(array);
        }

        // When several delimiters are found, Netty's decoder splits on the one that yields the
        // shortest frame and by default strips it from the frame. Input longer than maxFrameLength
        // with no delimiter fails with TooLongFrameException.
        ch.pipeline().addLast(
                new DelimiterBasedFrameDecoder(maxFrameLength, bufArr)
                , new DelimiterTestHandler(responseQueue)
        );
    }

    @Override
    public String toString() {
        return "DelimiterTestInitializer(responseQueue=" + responseQueue + ", maxFrameLength=" + maxFrameLength + ", hexDelimiters=" + hexDelimiters + ")";
    }
}
