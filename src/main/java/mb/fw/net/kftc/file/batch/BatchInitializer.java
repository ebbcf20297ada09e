/*
 * Builds the pipeline for each new socket channel: a length-field frame decoder first, then a
 * BatchHandler. Every channel's handler is given the one shared response queue.
 */
package mb.fw.net.kftc.file.batch;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.codec.LengthFieldBasedFrameDecoder;

public class BatchInitializer extends ChannelInitializer<SocketChannel> {

	BlockingQueue<ByteBuf> responseQueue;

	public BatchInitializer(BlockingQueue<ByteBuf> responseQueue) {
		this.responseQueue = responseQueue;
	}

	@Override
	public void initChannel(SocketChannel ch) {
		// Fresh instances are made per channel, and the decoder is added first so that
		// BatchHandler receives the decoder's output.
		ch.pipeline().addLast(new ChannelHandler[] {
				new LengthFieldBasedFrameDecoder(1024 * 4+4, 0, 4, 0, 0, true), 
				new BatchHandler(responseQueue)
				});
	}
}
