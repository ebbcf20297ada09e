/*
 * Handles inbound frames for a server or client connection, as chosen by connType. Frames the
 * polling policy verifies go to the policy as status requests, and any other frame is copied onto
 * the shared response queue together with its channel. Activation and deactivation add and remove
 * the channel in the matching static group of NettyChannelGroup, and an exception closes the
 * channel.
 */
package mb.fw.net.tcplength;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.concurrent.BlockingQueue;

import lombok.extern.slf4j.Slf4j;
import mb.fw.net.common.NettyChannelGroup;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

@Slf4j
public class TcplengthHandler extends ChannelInboundHandlerAdapter {
  BlockingQueue<ChannelMessage> responseQueue;
  PollingPolicy pollingPolicy;
  /**
   * Only the exact string "SERVER" selects the server group; any other value, including null,
   * counts as client.
   */
  String connType;

  public TcplengthHandler(BlockingQueue<ChannelMessage> responseQueue, PollingPolicy pollingPolicy
      , String connType) {
    this.responseQueue = responseQueue;
    this.pollingPolicy = pollingPolicy;
    this.connType = connType;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    // This must test the same condition as channelInactive, so that a channel leaves the same
    // group it joined.
    if("SERVER".equals(connType)){
      NettyChannelGroup.serverChannels.add(ctx.channel());
    }else{
      NettyChannelGroup.clientChannels.add(ctx.channel());
    }

    log.info("channelActive : {}", ctx.channel().toString());
    super.channelActive(ctx);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    if("SERVER".equals(connType)){
      NettyChannelGroup.serverChannels.remove(ctx.channel());
    }else{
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
    if(pollingPolicy != null && pollingPolicy.isVerify(buf)){
      // 통신상태 요청
      log.debug("Server 통신 상태 요청 수신");
      // The frame goes to the policy along with its channel instead of onto the queue.
      pollingPolicy.recievedEvent(ctx.channel(), buf);
    }else{
      // 일반 전문
      log.debug("Server 일반 전문 수신");
      // The copy keeps its own bytes, so the queued message stays readable after the original
      // frame is forwarded below.
      ByteBuf output = Unpooled.copiedBuffer(buf);
      responseQueue.offer(ChannelMessage.builder()
        .bytebuf(output)
        .channel(ctx.channel())
        .build());
    }

    // Both branches forward the original frame, so later handlers still see it.
    super.channelRead(ctx, msg);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    Channel channel = ctx.channel();
    log.info(cause.getMessage() + " , Channel : " + channel);
    if (channel != null) {
      if (channel.isActive()) {
        // Closing fires channelInactive, which takes the channel out of its group.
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
