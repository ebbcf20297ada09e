/*
 * Builds the client pipeline for each new socket channel. A fixed-length frame decoder comes
 * first, then a FixedLengthAsyncHandler. That handler shares this initializer's response queue,
 * polling policy and time map, and records under the same sendChannelId. With KFTCPollingPolicy,
 * fixedlength must be 24 for polling frames to be recognised, because isVerify checks for exactly
 * 24 bytes.
 */
package mb.fw.net.fixedlength;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.FixedLengthFrameDecoder;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

public class FixedLengthAsyncInitializer extends ChannelInitializer<SocketChannel> {

    BlockingQueue<ChannelMessage> responseQueue;
    Integer sendChannelId;
    PollingPolicy pollingPolicy;
    Map<Integer, LocalTime> finalTimeMap;
    int fixedlength;

    /**
     * fixedlength is the second argument, unlike FixedLengthInitializer, where the polling policy
     * comes third.
     */
    public FixedLengthAsyncInitializer(final BlockingQueue<ChannelMessage> responseQueue, int fixedlength, final Integer sendChannelId, PollingPolicy pollingPolicy, final Map<Integer, LocalTime> finalTimeMap) {
        this.responseQueue  = responseQueue;
        this.sendChannelId  = sendChannelId;
        this.pollingPolicy  = pollingPolicy;
        this.finalTimeMap   =finalTimeMap;
        this.fixedlength = fixedlength;
    }

    /**
     * Runs once per channel. Each channel gets its own decoder and handler, while the queue and
     * map are shared by all of them.
     */
    @Override
    public void initChannel(SocketChannel ch) {
        // Socket Binary 데이터 처리를 위한 core pipeline 을 지정
        ch.pipeline().addLast(new FixedLengthFrameDecoder(fixedlength), new FixedLengthAsyncHandler(this.responseQueue, this.sendChannelId, this.pollingPolicy, this.finalTimeMap));
    }
}
