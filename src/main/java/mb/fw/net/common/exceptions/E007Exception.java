/*
 * Checked exception holding the given message; its ExceptionCode result code is fixed at
 * CommonResultCode.LNK_E007 for every instance.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 기관 처리한도 초과 (E007)
 */
public class E007Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E007Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E007;
    }
}
