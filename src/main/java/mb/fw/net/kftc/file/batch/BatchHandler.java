/*
 * Feeds each inbound message of one connection into a caller-supplied queue, and marks
 * disconnection with a marker value, so a thread outside Netty can wait for replies with a
 * blocking poll.
 */
package mb.fw.net.kftc.file.batch;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 일괄전송 클라이언트 Channel Handler. 디코더가 잘라낸 전문을 하나씩 responseQueue 에 넣는다.
 * 연결이 끊기면 CLOSED(빈 버퍼)를 넣어 기다리는 쪽이 끊김을 알 수 있게 한다.
 */
public class BatchHandler extends ChannelInboundHandlerAdapter {

	private static final Logger log = LoggerFactory.getLogger(BatchHandler.class);

	/**
	 * Shared empty buffer used only as a marker; readers compare it by identity, not by content.
	 */
	public static final ByteBuf CLOSED = Unpooled.EMPTY_BUFFER;

	BlockingQueue<ByteBuf> responseQueue;

	public BatchHandler(BlockingQueue<ByteBuf> responseQueue) {
		this.responseQueue = responseQueue;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		log.info("channelActive : {}", ctx.channel().toString());
		super.channelActive(ctx);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		log.info("channelInactive : {}", ctx.channel().toString());
		// Offered after every earlier message, so a waiting reader sees it only once all received
		// packets have been taken.
		responseQueue.offer(CLOSED);
		super.channelInactive(ctx);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		ByteBuf buf = (ByteBuf) msg;
		try {
			// The copy is an unpooled buffer independent of the received one, which is released in
			// finally whatever offer does.
			responseQueue.offer(Unpooled.copiedBuffer(buf));
		} finally {
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		log.error("exceptionCaught : {} , Channel : {}", cause.toString(), ctx.channel());
		// Closing fires channelInactive, which queues CLOSED and wakes the waiting reader.
		ctx.channel().close();
	}
}
