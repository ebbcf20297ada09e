/*
 * Checked exception with the given message; getResultCode, required by ExceptionCode, always
 * returns the constant CommonResultCode.LNK_E005.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * data 값이 존재 하지 않음 (E005)
 */
public class E005Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E005Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E005;
    }
}
