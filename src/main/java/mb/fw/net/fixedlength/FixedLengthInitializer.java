/*
 * Builds the pipeline for each new socket channel. Bytes are cut into frames of exactly
 * fixedlength bytes, then handed to a FixedLengthHandler. That handler shares this initializer's
 * queue and polling policy and uses its connType to pick the channel group.
 */
package mb.fw.net.fixedlength;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.FixedLengthFrameDecoder;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

public class FixedLengthInitializer extends ChannelInitializer<SocketChannel> {

    BlockingQueue<ChannelMessage> responseQueue;
    PollingPolicy pollingPolicy;
    int fixedlength;
    String connType;

    public FixedLengthInitializer(final BlockingQueue<ChannelMessage> responseQueue, int fixedlength, PollingPolicy pollingPolicy, String connType) {
        this.responseQueue  = responseQueue;
        this.pollingPolicy  = pollingPolicy;
        this.fixedlength    = fixedlength;
        this.connType       = connType;
    }

    /**
     * Runs once per channel, so each channel gets its own decoder and handler instances. A partial
     * frame waits in the decoder until fixedlength bytes have arrived.
     */
    @Override
    public void initChannel(SocketChannel ch) {
        // Socket Binary 데이터 처리를 위한 core pipeline 을 지정
        ch.pipeline().addLast(
                new FixedLengthFrameDecoder(fixedlength),
                new FixedLengthHandler(this.responseQueue, this.pollingPolicy, this.connType));
    }
}
