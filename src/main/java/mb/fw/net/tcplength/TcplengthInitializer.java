/*
 * Builds the pipeline for each new socket channel, server or client as connType says. The pipeline
 * is a length-field frame decoder followed by a TcplengthHandler, both created fresh for each
 * channel from the settings stored at construction.
 */
package mb.fw.net.tcplength;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

public class TcplengthInitializer extends ChannelInitializer<SocketChannel> {

  BlockingQueue<ChannelMessage> responseQueue;
  int maxFrameLength;
  int lengthFieldOffset;
  int lengthFieldLength;
  int lengthAdjustment;
  int initialBytesToStrip;
  boolean stringValueUse;
  PollingPolicy pollingPolicy;
  /**
   * Passed through unchanged; the handler compares it with "SERVER" to pick the channel group.
   */
  String connType;

  public TcplengthInitializer(BlockingQueue<ChannelMessage> responseQueue, int maxFrameLength,
      int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int initialBytesToStrip,
      boolean stringValueUse, PollingPolicy pollingPolicy, String connType) {
    this.maxFrameLength = maxFrameLength;
    this.lengthFieldOffset = lengthFieldOffset;
    this.lengthFieldLength = lengthFieldLength;
    this.lengthAdjustment = lengthAdjustment;
    this.initialBytesToStrip = initialBytesToStrip;
    this.stringValueUse = stringValueUse;
    this.responseQueue = responseQueue;
    this.pollingPolicy = pollingPolicy;
    this.connType = connType;
  }


  @Override
  public void initChannel(SocketChannel ch) {
    // The decoder is added first, so the handler receives the decoder's output rather than raw
    // socket bytes, while every channel shares the same queue and policy.
    ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(
        this.maxFrameLength,
         this.lengthFieldOffset,
         this.lengthFieldLength,
         this.lengthAdjustment,
            this.initialBytesToStrip,
         this.stringValueUse
        ), new TcplengthHandler(this.responseQueue, this.pollingPolicy, this.connType));

  }
}
