package mb.fw.net.product.et;

/**
 * CommonResultCode.
 *
 */
public enum CommonResultCode {

    /**
     * 데이터 송/수신 완료.
     */
    LNK_0000("0000", "데이터 송/수신 완료"),

    /**
     * 데이터 송/수신중.
     */
    LNK_0001("0001", "데이터 송/수신중"),

    /**
     * 네트워크 연결 거부.
     */
    LNK_E001("E001", "네트워크 연결 거부"),

    /**
     * 네트워크 연결 실패.
     */
    LNK_E002("E002", "네트워크 연결 실패"),

    /**
     * 기관 통신 처리 Timeout 발생.
     */
    LNK_E003("E003", "기관 통신 처리 Timeout 발생"),

    /**
     * 기관 통신 처리 기타 오류.
     */
    LNK_E004("E004", "기관 통신 처리 기타 오류"),

    /**
     * data 값이 존재 하지 않음.
     */
    LNK_E005("E005", "data 값이 존재 하지 않음"),

    /**
     * 파일 처리 실패.
     */
    LNK_E006("E006", "파일 처리 실패 "),

    /**
     * 기관 처리한도 초과.
     */
    LNK_E007("E007", "기관 처리한도 초과"),

    /**
     * 기관 오류 코드.
     */
    LNK_E008("E008", "기관 오류 코드"),

    /**
     * 전문 변환 오류.
     */
    LNK_E009("E009", "전문 변환 오류"),

    /**
     * 요청한 인터페이스의 라우팅 정보가 없을 경우   인터페이스 정보를 등록하세요.
     */
    LNK_E100("E100", "요청한 인터페이스의 라우팅 정보가 없음 등록을 요청하세요"),

    /**
     * 대상 Adaptor 호출 실패.
     */
    LNK_E101("E101", "대상 Adaptor 호출 실패 "),

    /**
     * Call Adaptor 호출 실패.
     */
    LNK_E102("E102", "Call Adaptor 호출 실패 "),

    /**
     * 수신 데이터로부터 참조할 interface 정보가 없음.
     */
    LNK_E103("E103", "수신 데이터로부터 참조할 interface 정보가 없음"),

    /**
     * 업무 호출 실패.
     */
    LNK_E104("E104", "업무 호출 실패 "),

    /**
     * 전송 가능 용량을 초과하였습니다.
     */
    LNK_E105("E105", "전송 가능 용량을 초과하였습니다"),

    /**
     * 지원하지 않는 기능.
     */
    LNK_E106("E106", "지원하지 않는 기능"),

    /**
     * Call Adaptor or System 내부 에러.
     */
    LNK_E200("E200", "Call Adaptor or System 내부 에러"),

    /**
     * Adaptor initialization error.
     */
    LNK_E201("E201", "Adaptor initialization error");

    /**
     * 응답코드.
     */
    private final String code;
    /**
     * 응답설명.
     */
    private final String message;

    /**
     * 응답코드 반환.<br>
     *
     * @return the code
     */
    public String getCode() {
        // Returns the four-character wire code such as "0000" or "E001". The "LNK_" prefix exists
        // only in the constant name and is never part of the value.
        return code;
    }

    /**
     * 응답설명 반환.<br>
     *
     * @return the message
     */
    public String getMessage() {
        // Some messages are stored with a trailing space (E006, E101, E102, E104), and callers
        // receive that text exactly as declared.
        return message;
    }

    /**
     * <br>
     *
     * @param code
     *      Code
     * @param message
     *      설명
     */
    CommonResultCode(final String code, final String message) {
        // Stores the values without checking them, so each code stays unique only through the
        // declarations above.
        this.code = code;
        this.message = message;
    }
}
