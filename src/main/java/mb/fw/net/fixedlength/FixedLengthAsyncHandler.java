/*
 * Client-side inbound handler that sits after a fixed-length frame decoder. While its channel is
 * active, the channel is held in the shared client channel group. Each decoded frame goes one of
 * two ways. A frame the polling policy accepts stamps the current time into the shared map under
 * this handler's channel id. Any other frame is copied and queued with its channel for separate
 * processing. Every frame is then passed on down the pipeline. An exception closes the channel,
 * and channelInactive then removes it from the group.
 */
package mb.fw.net.fixedlength;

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

public class FixedLengthAsyncHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(FixedLengthAsyncHandler.class);
    BlockingQueue<ChannelMessage> responseQueue;
    /**
     * Key under which this handler records polling replies in finalTimeMap. Every handler built
     * for the same id writes to the same entry.
     */
    Integer sendChannelId;
    PollingPolicy pollingPolicy;
    /**
     * Shared with whatever built the initializer. This handler only writes to it, with one entry
     * per sendChannelId.
     */
    Map<Integer, LocalTime> finalTimeMap;

    /**
     * FixedLengthAsyncHandler 소켓 핸들러 생성자
     */
    public FixedLengthAsyncHandler(final BlockingQueue<ChannelMessage> responseQueue, final Integer sendChannelId, PollingPolicy pollingPolicy, final Map<Integer, LocalTime> finalTimeMap) {
        this.responseQueue  = responseQueue;
        this.sendChannelId  = sendChannelId;
        this.pollingPolicy  = pollingPolicy;
        this.finalTimeMap   = finalTimeMap;
    }

    /**
     * 채널 ACTIVE
     */
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        // Added on activation and removed in channelInactive, so the group holds only connected
        // client channels.
        NettyChannelGroup.clientChannels.add(ctx.channel());

        log.info("channelActive : {}", ctx.channel().toString());

        super.channelActive(ctx);
    }

    /**
     * 채널  Inactive
     */
    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        NettyChannelGroup.clientChannels.remove(ctx.channel());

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
     *  Client 채널 데이터 수신 이벤트 함수
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        ByteBuf buf = (ByteBuf) msg;
        log.debug("channelRead " + buf.readableBytes() + "bytes");

        // With a null policy every frame, including a polling reply, is queued as ordinary data.
        if(pollingPolicy != null && pollingPolicy.isVerify(buf)) {
            // server 로부터 응답 상태 확인 전문 수신
            log.debug("client 통신 상태 응답 수신");
            // Overwrites the previous time, so the map holds only the time of the latest polling
            // reply for this id.
            finalTimeMap.put(sendChannelId, LocalTime.now());
        } else {
            log.debug("client 일반 전문 수신");
            // The copy gives the queued message its own bytes, independent of buf, which keeps
            // moving down the pipeline below.
            final ByteBuf output = Unpooled.copiedBuffer(buf);

            // 수신 전문을 개별 처리하기 위해 response 큐에 적재
            responseQueue.offer(ChannelMessage.builder().bytebuf(output).channel(ctx.channel()).build());
        }

        // Forwards the original buffer. If no later handler consumes it, Netty's pipeline tail
        // releases it.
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

        // Closing only an active channel avoids a second close. The close later fires
        // channelInactive, which cleans up the group.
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
