/*
 * Handles inbound frames on a client connection, where each frame is either a polling status reply
 * or a business message. Business frames are copied into a ChannelMessage that carries the
 * channel, and are offered to the shared responseQueue. Status replies only record the current
 * time in finalTimeMap under sendChannelId. Active and inactive events keep
 * NettyChannelGroup.clientChannels in step with open connections.
 */
package mb.fw.net.tcpdelimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP-Delimiter Client의 Channel을 위한 Handler 클래스입니다.
 * ChannelMessage를 생성하여 responseQueue에 입력합니다.
 *
 */
public class TcpdelimiterAsyncHandler extends ChannelInboundHandlerAdapter {

    /**
     * 로그.
     */
    private static final Logger log = LoggerFactory.getLogger(TcpdelimiterAsyncHandler.class);

    /**
     * 응답 메시지 BlockingQueue.
     */
    BlockingQueue<ChannelMessage> responseQueue;

    /**
     * 요청메시지 채널ID.
     */
    Integer sendChannelId;

    /**
     * 폴링정책.
     */
    PollingPolicy pollingPolicy;

    /**
     * 폴링 최종 응답 시각 Map.
     */
    Map<Integer, LocalTime> finalTimeMap;

    /**
     * 생성자 입니다.<br>
     *
     * @param theResponseQueue
     *      응답메시지 BlockingQueue
     * @param theSendChannelId
     *      요청메시지 채널ID
     * @param thePollingPolicy
     *      폴링정책
     * @param theFinalTimeMap
     *      폴링최종 응답시간 Map
     */
    public TcpdelimiterAsyncHandler(BlockingQueue<ChannelMessage> theResponseQueue, Integer theSendChannelId
            , PollingPolicy thePollingPolicy, Map<Integer, LocalTime> theFinalTimeMap) {
        // The caller keeps its references to the queue and map passed here, so entries added by
        // this handler are visible to it.
        responseQueue = theResponseQueue;
        sendChannelId = theSendChannelId;
        pollingPolicy = thePollingPolicy;
        finalTimeMap = theFinalTimeMap;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // NettyChannelGroup 에 CLIENT Channel 등록
        NettyChannelGroup.clientChannels.add(ctx.channel());
        log.info("channelActive : {}", ctx.channel().toString());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // NettyChannelGroup 에서 CLIENT Channel 삭제
        NettyChannelGroup.clientChannels.remove(ctx.channel());
        log.info("channelInactive : {}", ctx.channel().toString());
        super.channelInactive(ctx);
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        log.debug("channelRead " + buf.readableBytes() + "bytes");
        // With no polling policy, every frame counts as business data; isVerify is consulted only
        // when a policy exists, and a true result marks a status reply.
        if (pollingPolicy==null || !pollingPolicy.isVerify(buf)) {
            log.debug("client 일반 전문 수신");
            // The readable bytes are copied into a new unpooled buffer because the original msg is
            // passed on below and may be released downstream; the queued copy does not depend on
            // it.
            ByteBuf output = Unpooled.copiedBuffer(buf);
            responseQueue.offer(ChannelMessage.builder().bytebuf(output).channel(ctx.channel()).build());
        } else {
            log.debug("client 통신 상태 응답 수신");
            // Only the time of day is kept, keyed by the channel id given at construction, so each
            // later reply overwrites the earlier one.
            finalTimeMap.put(sendChannelId, LocalTime.now());
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel channel = ctx.channel();
        // 채널 종료
        log.info(cause.getMessage() + " , Channel : " + channel);
        // Closing fires channelInactive, which removes the channel from clientChannels; the
        // isActive check skips a channel that is already closed.
        if (channel != null && channel.isActive()) {
            channel.close();
        }
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        log.info("channelWritabilityChanged : {}", ctx.channel().toString());
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

}
