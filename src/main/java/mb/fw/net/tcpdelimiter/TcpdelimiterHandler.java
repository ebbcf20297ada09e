/*
 * Handles inbound frames on a server or client connection, depending on connType. Frames that the
 * polling policy recognises as status requests go to pollingPolicy.recievedEvent together with the
 * channel. Every other frame is copied into a ChannelMessage and offered to responseQueue. Active
 * and inactive events add the channel to, and remove it from, the matching NettyChannelGroup set.
 */
package mb.fw.net.tcpdelimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP-Delimiter Server의 Channel을 위한 Handler 클래스입니다.
 * ChannelMessage를 생성하여 responseQueue에 입력합니다.<br>
 * 폴링정책이 적용되었을 경우, 통신 상태 요청은 폴링정책에서 처리합니다.
 *
 */
public class TcpdelimiterHandler extends ChannelInboundHandlerAdapter {

    /**
     * 로그.
     */
    private static final Logger log = LoggerFactory.getLogger(TcpdelimiterHandler.class);

    /**
     * 응답 메시지 BlockingQueue.
     */
    BlockingQueue<ChannelMessage> responseQueue;

    /**
     * 폴링 정책.
     */
    PollingPolicy pollingPolicy;

    /**
     * 연결 타입.
     */
    String connType;

    /**
     * 생성자 입니다.<br>
     *
     * @param theResponseQueue
     *      응답메시지 BlockingQueue
     * @param thePollingPolicy
     *      폴링정책
     * @param theConnType
     *      연결타입
     */
    public TcpdelimiterHandler (BlockingQueue<ChannelMessage> theResponseQueue, PollingPolicy thePollingPolicy
            , String theConnType) {
        responseQueue = theResponseQueue;
        pollingPolicy = thePollingPolicy;
        connType = theConnType;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // NettyChannelGroup 에 Server 또는 Client Channel 등록
        if ("SERVER".equals(connType)) {
            NettyChannelGroup.serverChannels.add(ctx.channel());
        } else {
            NettyChannelGroup.clientChannels.add(ctx.channel());
        }
        log.info("channelActive : {}", ctx.channel().toString());
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // NettyChannelGroup 에서 Server 또는 Client Channel 삭제
        if ("SERVER".equals(connType)) {
            NettyChannelGroup.serverChannels.remove(ctx.channel());
        } else {
            NettyChannelGroup.clientChannels.remove(ctx.channel());
        }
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
        // The policy is optional: when it is null, or when isVerify returns false, the frame is
        // treated as a business message.
        if (pollingPolicy != null && pollingPolicy.isVerify(buf)) {
            log.debug("Server 통신 상태 요청 수신");
            // The status request is not queued, so consumers of responseQueue never see it.
            pollingPolicy.recievedEvent(ctx.channel(), buf);
        } else {
            log.debug("Server 일반 전문 수신");
            // Copies the readable bytes into an independent unpooled buffer, because the original
            // msg continues down the pipeline and may be released there.
            ByteBuf output = Unpooled.copiedBuffer(buf);
            responseQueue.offer(ChannelMessage.builder().bytebuf(output).channel(ctx.channel()).build());
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel channel = ctx.channel();
        // 채널 종료
        log.info(cause.getMessage() + " , Channel : " + channel);
        // Closing fires channelInactive, which removes the channel from its group; the isActive
        // check avoids closing a channel that is already closed.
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
