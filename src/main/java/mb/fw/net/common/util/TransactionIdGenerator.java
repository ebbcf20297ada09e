package mb.fw.net.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 연계 트랜젝션 ID 생성.
 */
public class TransactionIdGenerator {

    static final AtomicInteger sequence = new AtomicInteger();

    /**
     * 인터페이스ID_구분자 + 생성일시(17) + 순번(4) 형식의 유일한 ID. 인터페이스ID가 없으면 생략한다.
     * @param interfaceId 인터페이스ID (null 가능)
     * @param flag 구분자
     * @param msgCreDt 생성일시
     * @return
     */
    public static String generate(String interfaceId, String flag, String msgCreDt) {
        int seq = sequence.updateAndGet(i -> i >= 9999 ? 0 : i + 1);
        String prefix = interfaceId == null ? "" : interfaceId + "_";
        return prefix + flag + msgCreDt + String.format("%04d", seq);
    }
}
