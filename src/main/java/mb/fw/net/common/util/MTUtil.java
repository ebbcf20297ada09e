package mb.fw.net.common.util;

/**
 * 전문 처리 유틸.
 */
public class MTUtil {

    /**
     * "0x0a", "0x0d0x0a" 형식의 16진 문자열을 byte 배열로 변환한다. 빈 문자열은 빈 배열.
     * @param hex
     * @return
     */
    public static byte[] hexToByteArray(String hex) {
        String digits = hex == null ? "" : hex.replace("0x", "").replace("0X", "").trim();
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
