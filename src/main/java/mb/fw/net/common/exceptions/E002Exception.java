/*
 * Checked exception that keeps the given message and always returns CommonResultCode.LNK_E002 as
 * its result code via ExceptionCode.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 네트워크 연결 실패 (E002)
 */
public class E002Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E002Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E002;
    }
}
