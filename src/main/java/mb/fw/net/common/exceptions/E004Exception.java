/*
 * Checked exception that passes its message to Exception and always reports
 * CommonResultCode.LNK_E004 through getResultCode from ExceptionCode.
 */
package mb.fw.net.common.exceptions;

import mb.fw.net.product.et.CommonResultCode;

/**
 * 기관 통신 처리 기타 오류 (E004)
 */
public class E004Exception extends Exception implements ExceptionCode {

    private static final long serialVersionUID = 1L;

    public E004Exception(String message) {
        super(message);
    }

    @Override
    public CommonResultCode getResultCode() {
        return CommonResultCode.LNK_E004;
    }
}
