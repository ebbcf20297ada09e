/*
 * Inbound handler for fixed-length frames, used on either side of a connection. connType decides
 * whether the channel goes into the shared server group or the client group while active. Each
 * decoded frame the polling policy accepts is answered through recievedEvent on the same channel.
 * Any other frame is copied and queued with its channel. Every frame is then passed on down the
 * pipeline, and an exception closes the channel.
 */
package mb.fw.net.fixedlength;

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

public class FixedLengthHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(FixedLengthHandler.class);
    BlockingQueue<ChannelMessage> responseQueue;
    PollingPolicy pollingPolicy;
    /**
     * Only the exact string "SERVER" selects the server group. Any other value, including null,
     * selects the client group.
     */
    String connType;

    /**
     * FixedLengthHandler 소켓 핸들러 생성자
     */
    public FixedLengthHandler(final BlockingQueue<ChannelMessage> responseQueue, PollingPolicy pollingPolicy, String connType) {
        this.responseQueue  = responseQueue;
        this.pollingPolicy  = pollingPolicy;
        this.connType       = connType;
    }

    /**
     * 채널 ACTIVE
     */
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        // equals is called on the literal, so a null connType does not throw.
        if( "SERVER".equals(connType) ) {
            NettyChannelGroup.serverChannels.add(ctx.channel());
        }else {
            NettyChannelGroup.clientChannels.add(ctx.channel());
        }
        log.info("channelActive : {}", ctx.channel().toString());

        super.channelActive(ctx);
    }

    /**
     * 채널  Inactive
     */
    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // Uses the same test as channelActive, so a channel is removed from the group it was added
        // to.
        if( "SERVER".equals(connType) ) {
            NettyChannelGroup.serverChannels.remove(ctx.channel());
        }else {
            NettyChannelGroup.clientChannels.remove(ctx.channel());
        }

        log.info("channelInactive : {}", ctx.channel().toString());

        super.channelInactive(ctx);
    }


    /**
     * 채널 등록
     */
    @Override
    public void channelRegistered(final ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }


    /**
     * 채널 등록 취소
     */
    @Override
    public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
    }

    /**
     *  채널 데이터 수신 이벤트 함수
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;

        log.debug("channelRead " + buf.readableBytes() + "bytes");

        // With a null policy, or with KFTCPollingPolicy2, every frame is queued as ordinary data.
        if(pollingPolicy != null  && pollingPolicy.isVerify(buf)) {
            // 통신 상태 요청 전문 수신
            log.debug("Server 통신 상태 요청 수신");
            // Unlike FixedLengthAsyncHandler, this branch replies on the channel instead of
            // recording a time.
            pollingPolicy.recievedEvent(ctx.channel(), buf);
        } else {
            log.debug("Server 일반 전문 수신");
            // The queued message needs its own bytes, because buf is forwarded to the next handler
            // below.
            final ByteBuf output = Unpooled.copiedBuffer(buf);

            // 수신 전문을 개별 처리하기 위해 response 큐에 적재
            responseQueue.offer(ChannelMessage.builder().bytebuf(output).channel(ctx.channel()).build());
        }

        // The original buffer continues down the pipeline and is released at the tail if nothing
        // consumes it.
        super.channelRead(ctx, msg);
    }

    /**
     * 채널 에러
     *
     * @param ctx 채널 핸들러 Context
     * @param cause 예외 객체
     */
    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
        final Channel channel = ctx.channel();
        log.info(cause.getMessage() + " , Channel : " + channel);

        // Closing fires channelInactive, which removes the channel from its group.
        if (channel != null && channel.isActive()) {
            channel.close();
        }
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx)
            throws Exception {
        log.info("channelWritabilityChanged : {}", ctx.channel().toString());

        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx)
            throws Exception {
        super.channelReadComplete(ctx);
    }


}
