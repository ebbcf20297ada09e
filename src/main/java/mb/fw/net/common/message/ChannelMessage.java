package mb.fw.net.common.message;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 채널에서 수신한 전문과 그 채널, 처리 결과를 함께 전달하는 내부 메시지.
 */
@Getter
@Setter
@Builder
@ToString
public class ChannelMessage {

	ByteBuf bytebuf;

	Channel channel;

	CommonResultCode resultCode;

	String transactionId;

	String interfaceId;
}
