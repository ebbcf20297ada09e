/*
 * Checked exception that keeps the given message and, through ExceptionCode, always reports the
 * single constant CommonResultCode.LNK_E201 as its result.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * Adaptor initialization error (E201)
 */
public class E201Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E201Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E201;
    }
}
