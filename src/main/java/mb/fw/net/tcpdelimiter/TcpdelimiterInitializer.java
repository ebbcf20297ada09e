/*
 * Builds the pipeline of each new socket channel: a delimiter-based frame decoder followed by a
 * TcpdelimiterHandler that shares this initializer's queue, polling policy and connection type.
 */
package mb.fw.net.tcpdelimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.util.MTUtil;
import mb.fw.net.external.PollingPolicy;

/**
 * TCP-Delimiter Server의 ChannelPipeline 초기화하기 위한 ChannelInitializer 클래스입니다.
 *
 */
public class TcpdelimiterInitializer extends ChannelInitializer<SocketChannel> {

    BlockingQueue<ChannelMessage> responseQueue;
    PollingPolicy pollingPolicy;
    int maxFrameLength;
    String hexDelimiters;
    String connType;

    public TcpdelimiterInitializer(BlockingQueue<ChannelMessage> theResponseQueue, int theMaxFrameLength
            , String theHexDelimiters, PollingPolicy thePollingPolicy, String theConnType) {
        responseQueue = theResponseQueue;
        pollingPolicy = thePollingPolicy;
        maxFrameLength = theMaxFrameLength;
        hexDelimiters = theHexDelimiters;
        connType = theConnType;
    }

    public void initChannel(SocketChannel ch) {
        // 콤마로 구분된 16진수 문자열을 구분자 버퍼로 변환
        String[] hex = hexDelimiters.split(",");
        ByteBuf[] bufArr = new ByteBuf[hex.length];
        for(int i=0; i<hex.length; i++) {
            byte[] array = MTUtil.hexToByteArray(hex[i]);
            bufArr[i] = Unpooled.wrappedBuffer(array);
        }
        // A new decoder and handler are created for each channel because the decoder keeps
        // per-connection buffering state.
        ch.pipeline().addLast(new DelimiterBasedFrameDecoder(maxFrameLength, bufArr)
                , new TcpdelimiterHandler(responseQueue, pollingPolicy, connType));
    }

}
