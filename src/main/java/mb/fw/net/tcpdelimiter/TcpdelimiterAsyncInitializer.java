/*
 * Builds the pipeline of each new client socket channel: a delimiter-based frame decoder followed
 * by a TcpdelimiterAsyncHandler given the same queue, polling policy, channel id and time map held
 * here.
 */
package mb.fw.net.tcpdelimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.common.util.MTUtil;
import mb.fw.net.external.PollingPolicy;

/**
 * TCP-Delimiter Client의 ChannelPipeline 초기화하기 위한 ChannelInitializer 클래스입니다.
 *
 */
public class TcpdelimiterAsyncInitializer extends ChannelInitializer<SocketChannel> {

    BlockingQueue<ChannelMessage> responseQueue;
    int maxFrameLength;
    Integer sendChannelId;
    PollingPolicy pollingPolicy;
    Map<Integer, LocalTime> finalTimeMap;
    String hexDelimiters;

    public TcpdelimiterAsyncInitializer(BlockingQueue<ChannelMessage> theResponseQueue, int theMaxFrameLength
            , String theHexDelimiters, Integer theSendChannelId, PollingPolicy thePollingPolicy
            , Map<Integer, LocalTime> theFinalTimeMap) {
        maxFrameLength = theMaxFrameLength;
        responseQueue = theResponseQueue;
        sendChannelId = theSendChannelId;
        pollingPolicy = thePollingPolicy;
        finalTimeMap = theFinalTimeMap;
        hexDelimiters = theHexDelimiters;
    }

    /**
     * Runs once per connected channel, so a new decoder is created each time;
     * DelimiterBasedFrameDecoder keeps per-connection buffering state and cannot be shared.
     */
    public void initChannel(SocketChannel ch) {
        // 콤마로 구분된 16진수 문자열을 구분자 버퍼로 변환
        String[] hex = hexDelimiters.split(",");
        ByteBuf[] bufArr = new ByteBuf[hex.length];
        for(int i=0; i<hex.length; i++) {
            byte[] array = MTUtil.hexToByteArray(hex[i]);
            bufArr[i] = Unpooled.wrappedBuffer(array);
        }
        // The decoder strips the delimiter and splits on whichever delimiter ends the shortest
        // frame; a frame longer than maxFrameLength raises TooLongFrameException, which reaches
        // the handler's exceptionCaught and closes the channel.
        ch.pipeline().addLast(
                new DelimiterBasedFrameDecoder(maxFrameLength, bufArr)
                , new TcpdelimiterAsyncHandler(responseQueue, sendChannelId, pollingPolicy, finalTimeMap));
    }
}
