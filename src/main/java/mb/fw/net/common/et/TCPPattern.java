/*
 * Each pattern holds the text code that log calls record as the link pattern, read through
 * getCode.
 */
package mb.fw.net.common.et;

/**
 * TCP 전문 패턴 (연계_패턴 로깅값).
 */
public enum TCPPattern {
    LENGTH_FIELD("TCP_LENGTH"),
    DELIMITER("TCP_DELIMITER"),
    FIXED_LENGTH("TCP_FIXED_LENGTH");

    private final String code;

    TCPPattern(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
