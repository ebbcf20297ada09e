/*
 * Checked exception that carries the given message and always reports CommonResultCode.LNK_E001
 * through the ExceptionCode interface.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 네트워크 연결 거부 (E001)
 */
public class E001Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E001Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E001;
    }
}
