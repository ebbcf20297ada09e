package mb.fw.net.common;

import mb.fw.net.common.message.CallRequest;
import mb.fw.net.common.message.CallResponse;

/**
 * NetworkAdaptor Callback interface
 */
public interface NetworkAdaptorCallback {

    /**
     * NetworkAdaptor로 부터 받은 요청을 처리하고 응답 처리 인터페이스
     * @param callRequest
     * @return
     */
    CallResponse request(CallRequest callRequest);

}
