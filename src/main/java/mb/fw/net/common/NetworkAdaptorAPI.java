package mb.fw.net.common;

import mb.fw.net.common.message.TCPRemoteRequest;
import mb.fw.net.common.message.TCPRequest;
import mb.fw.net.common.message.TCPRequestAck;
import mb.fw.net.common.message.TCPResponse;

/**
 * Adaptor 빈정의 및 실행
 */
public interface NetworkAdaptorAPI {

    /**
     * 메시지 전송 - 메시지 응답을 받지않고 전송 성공 여부만 반환
     * @param message
     * @return
     */
    TCPRequestAck send(TCPRequest message);

    /**
     * 메시지 전송 - 메시지 응답 받음
     * @param message
     * @return
     */
    TCPResponse request(TCPRequest message);

    /**
     * 메시지 전송 - 메시지 응답 받음, 원격 요청
     * @param message
     * @return
     */
    TCPResponse remoteRequest(TCPRemoteRequest message);

}
