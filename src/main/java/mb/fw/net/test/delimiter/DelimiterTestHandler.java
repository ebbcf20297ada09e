package mb.fw.net.test.delimiter;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.tcpdelimiter.TcpdelimiterHandler;

/**
 * 모의모듈 채널 Handler. 폴링정책 없이 수신 전문을 복사하여 수신큐에 적재한다 (TcpdelimiterHandler 재사용).
 */
public class DelimiterTestHandler extends TcpdelimiterHandler {

    public DelimiterTestHandler(BlockingQueue<ChannelMessage> responseQueue) {
        super(responseQueue, null, null);
    }
}
