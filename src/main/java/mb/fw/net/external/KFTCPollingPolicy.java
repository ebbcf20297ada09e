/*
 * Implements a keep-alive exchange over fixed-length frames. isVerify recognises a 24-byte frame
 * whose text starts with a request or response header. pollingEvent sends a request frame, and
 * recievedEvent answers any recognised frame with a response frame. Both outgoing frames are the
 * header text followed by the value of DateUtils.todayMMddHHmmss, written into a buffer sized to
 * 24 bytes.
 */
package mb.fw.net.external;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import mb.fw.net.common.util.ByteBufExtractor;
import mb.fw.net.common.util.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KFTCPollingPolicy implements PollingPolicy {
	private static final Logger log = LoggerFactory.getLogger(KFTCPollingPolicy.class);
	@Override
	public boolean isVerify(ByteBuf message) {
		String msg = ByteBufExtractor.getString(message);
		// Both the prefix and the exact length must match, so a 30-byte frame starting with the
		// same header counts as ordinary data, not polling.
		boolean result = (msg.startsWith("0020HDRREQ") || msg.startsWith("0020HDRRES")) && message.readableBytes() ==  24;
		log.debug("Polling 검증 => " + result);
		return result;
	}

	@Override
	public void pollingEvent(Channel channel) {
		log.debug("KFTCPollingPolicy.pollingEvent");
		String polling    = "0020HDRREQPOLL" + DateUtils.todayMMddHHmmss();
		ByteBuf pollingBuf = Unpooled.buffer(24);
		// getBytes uses the platform default charset, which is single-byte for this ASCII text.
		pollingBuf.writeBytes(polling.getBytes());
		channel.writeAndFlush(pollingBuf);
	}
	@Override
	public void recievedEvent(Channel channel, ByteBuf message) {
		log.debug("KFTCPollingPolicy.recievedEvent");
		// The incoming message is not read, so a request header and a response header both trigger
		// a response frame.
		String polling    = "0020HDRRESPOLL" + DateUtils.todayMMddHHmmss();
		ByteBuf pollingBuf = Unpooled.buffer(24);
		pollingBuf.writeBytes(polling.getBytes());
		channel.writeAndFlush(pollingBuf);
	}
}
