package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 결과코드를 가지는 Adaptor 예외.
 */
public interface ExceptionCode {

    /**
     * 예외에 해당하는 결과코드
     * @return
     */
    CommonResultCode getResultCode();
}
