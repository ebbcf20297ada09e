package mb.fw.net.common;

import mb.fw.net.common.exceptions.E201Exception;

/**
 * Adaptor 실행 인터페이스
 */
public interface NetworkAdaptor {

    /**
     * Adaptor Start
     * @throws E201Exception
     * @throws Exception
     */
    void start() throws E201Exception, Exception;

    /**
     * Adaptor Stop
     */
    void stop();
}
