/*
 * Handles inbound frames on a client connection. A frame that the polling policy verifies only
 * stamps the current time under sendChannelId in finalTimeMap. Any other frame is copied onto the
 * shared response queue together with its channel. Activation and deactivation keep the static
 * client channel group in step with open connections, and an exception closes the channel.
 */
package mb.fw.net.tcplength;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import lombok.extern.slf4j.Slf4j;
import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

@Slf4j
public class TcplengthAsyncHandler extends ChannelInboundHandlerAdapter {
  BlockingQueue<ChannelMessage> responseQueue;
  Integer sendChannelId;
  PollingPolicy pollingPolicy;
  Map<Integer, LocalTime> finalTimeMap;

  public TcplengthAsyncHandler(BlockingQueue<ChannelMessage> responseQueue, Integer sendChannelId,
                               PollingPolicy pollingPolicy, Map<Integer,LocalTime> finalTimeMap) {
    this.responseQueue = responseQueue;
    this.sendChannelId = sendChannelId;
    this.pollingPolicy = pollingPolicy;
    this.finalTimeMap = finalTimeMap;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    NettyChannelGroup.clientChannels.add(ctx.channel());
    log.info("channelActive : {}", ctx.channel().toString());
    super.channelActive(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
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

    // A null policy means no frame counts as a status reply, so every frame goes to the queue.
    if(pollingPolicy != null && pollingPolicy.isVerify(buf)){
      // 통신상태 응답
      log.debug("client 통신 상태 응답 수신");
      // This overwrites the earlier entry, so the map holds only the latest reply time for each
      // id, whichever connection it came on.
      finalTimeMap.put(sendChannelId, LocalTime.now());
    }else{
      // 일반 전문
      log.debug("client 일반 전문 수신");
      // The copy owns its own bytes, so the queued message stays readable after the original
      // buffer is forwarded below and handled further down the pipeline.
      ByteBuf output = Unpooled.copiedBuffer(buf);
      responseQueue.offer(ChannelMessage.builder()
        .bytebuf(output)
        .channel(ctx.channel())
        .build());
    }

    // Both branches forward the original frame, so later handlers in the pipeline still receive
    // it.
    super.channelRead(ctx, msg);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    Channel channel = ctx.channel();
    log.info(cause.getMessage() + " , Channel : " + channel);
    if (channel != null) {
      if (channel.isActive()) {
        // Closing fires channelInactive, which removes the channel from the client group.
        channel.close();
      }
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
