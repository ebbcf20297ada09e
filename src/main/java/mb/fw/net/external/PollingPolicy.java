/*
 * Contract for keep-alive handling: recognise a polling frame, send one, and react to one
 * received.
 */
package mb.fw.net.external;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

public interface PollingPolicy {
    public boolean isVerify(ByteBuf message);
    public void pollingEvent(final Channel channel);
    public void recievedEvent(final Channel channel, ByteBuf message);
}
