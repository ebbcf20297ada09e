/*
 * Builds the pipeline for each new client socket channel: a length-field frame decoder, then a
 * TcplengthAsyncHandler, both made from the settings stored at construction.
 */
package mb.fw.net.tcplength;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;
import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.external.PollingPolicy;

public class TcplengthAsyncInitializer extends ChannelInitializer<SocketChannel> {

  /**
   * The queue, polling policy and time map are passed by reference to every handler this
   * initializer creates, so all of its channels share them.
   */
  BlockingQueue<ChannelMessage> responseQueue;
  int maxFrameLength;
  int lengthFieldOffset;
  int lengthFieldLength;
  int lengthAdjustment;
  int initialBytesToStrip;
  boolean stringValueUse;
  /**
   * Every handler from this initializer records status-reply times under this one key, whichever
   * channel the reply arrives on.
   */
  Integer sendChannelId;
  PollingPolicy pollingPolicy;
  Map<Integer, LocalTime> finalTimeMap;

  public TcplengthAsyncInitializer(BlockingQueue<ChannelMessage> responseQueue,
                                   int maxFrameLength,
                                   int lengthFieldOffset, 
                                   int lengthFieldLength,
                                   int lengthAdjustment,
                                   int initialBytesToStrip,
                                   boolean stringValueUse,
                                   Integer sendChannelId, PollingPolicy pollingPolicy
                                    , Map<Integer,LocalTime> finalTimeMap) {
    this.maxFrameLength = maxFrameLength;
    this.lengthFieldOffset = lengthFieldOffset;
    this.lengthFieldLength = lengthFieldLength;
    this.lengthAdjustment = lengthAdjustment;
    this.initialBytesToStrip = initialBytesToStrip;
    this.stringValueUse = stringValueUse;
    this.responseQueue = responseQueue;
    this.sendChannelId = sendChannelId;
    this.pollingPolicy = pollingPolicy;
    this.finalTimeMap = finalTimeMap;
  }


  @Override
  public void initChannel(SocketChannel ch) {
    // This runs once per new channel, so each channel gets its own decoder and handler. Because
    // addLast puts the decoder first, the handler receives the decoder's output instead of raw
    // socket bytes.
    ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(
      this.maxFrameLength, 
      this.lengthFieldOffset, 
      this.lengthFieldLength,
      this.lengthAdjustment, 
      this.initialBytesToStrip, 
      this.stringValueUse
    ), new TcplengthAsyncHandler(this.responseQueue, this.sendChannelId,this.pollingPolicy
        , this.finalTimeMap));
  }
}
