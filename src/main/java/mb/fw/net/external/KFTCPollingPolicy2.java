/*
 * A polling policy that does nothing: isVerify never matches, so every frame takes the
 * ordinary-message path, and both events only log their name.
 */
package mb.fw.net.external;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KFTCPollingPolicy2 implements PollingPolicy {
	private static final Logger log = LoggerFactory.getLogger(KFTCPollingPolicy2.class);
	@Override
	public boolean isVerify(ByteBuf message) {
		return false;
	}

	@Override
	public void pollingEvent(Channel channel) {
		log.info("pollingEvent");
	}

	@Override
	public void recievedEvent(Channel channel, ByteBuf message) {
		log.info("recievedEvent");
	}
}
