/*
 * Checked exception that stores the given message and always answers CommonResultCode.LNK_E006
 * when asked for its ExceptionCode result code.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 파일 처리 실패 (E006)
 */
public class E006Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E006Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E006;
    }
}
