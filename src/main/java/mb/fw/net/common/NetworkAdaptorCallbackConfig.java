package mb.fw.net.common;

/**
 * 콜백 처리를 위한 네트워크 어댑터 인터페이스
 */
public interface NetworkAdaptorCallbackConfig {

    /**
     * Adaptor Callback Queue Name
     * @return
     */
    String callbackQueueName();

    /**
     * Adaptor Receive Timeout
     * @return
     */
    long callbackReceiveTimeout();

    /**
     * NetworkAdaptor 콜백 인터페이스 설정
     * @param networkAdaptorCallback
     */
    void setNetworkAdaptorCallback(NetworkAdaptorCallback networkAdaptorCallback);

}
