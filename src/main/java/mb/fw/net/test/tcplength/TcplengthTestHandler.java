package mb.fw.net.test.tcplength;

import java.util.concurrent.BlockingQueue;

import mb.fw.net.common.message.ChannelMessage;
import mb.fw.net.tcplength.TcplengthHandler;

/**
 * <pre>
 * 클래스명 : TcplengthTestHandler
 * 설 명 : 모의모듈 채널 Handler (Client , Server 공통), 수신 전문을 Job Queue 에 넣는다.
 *        길이필드 어댑터의 TcplengthHandler 를 Polling 없이 사용한다.
 * </pre>
 */
public class TcplengthTestHandler extends TcplengthHandler {

    public TcplengthTestHandler(BlockingQueue<ChannelMessage> responseQueue) {
        super(responseQueue, null, null);
    }
}
