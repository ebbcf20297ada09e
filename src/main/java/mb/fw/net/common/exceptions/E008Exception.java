/*
 * Checked exception carrying the given message, whose result code under ExceptionCode is always
 * CommonResultCode.LNK_E008, independent of the message text.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 기관 오류 코드 (E008)
 */
public class E008Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E008Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E008;
    }
}
