/*
 * Checked exception carrying the given message, whose ExceptionCode result code is always the
 * constant CommonResultCode.LNK_E003, whatever the message.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 기관 통신 처리 Timeout 발생 (E003)
 */
public class E003Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E003Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E003;
    }
}
