/*
 * Turns a password into a 16-character encoded string. The password is repeated to 16 characters,
 * and a 16-character key is built from a code, today's date as yyMMdd and the first 8 characters
 * of the id. Each character is mapped to a number from 0 to 35 through the table, the password and
 * key numbers are added position by position, and each sum mod 36 is mapped back to a character.
 * The key holds the date, so the same inputs give a different result on another day.
 */
package mb.fw.net.common.encryption;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * <B>비밀번호 암호화</B><br>
 * 전자금융 금융 거래 암호화
 * Example<br>
 * <pre>
 *  String orgCode = "9911100026";
 *  String inputOrgCode = orgCode.charAt(2) + "" + orgCode.charAt(9);
 *  System.out.println("input orgcd :" + inputOrgCode);
 *  KFTCEncryption k = new KFTCEncryption();
 *  String enc = k.encPwd(inputOrgCode, "TESTUSER", "000000");
 * </pre>
 */
public class KFTCEncryption {
    /**
     * Rows 0 to 25 hold character codes 65 to 90 and rows 26 to 35 hold codes 48 to 57. The second
     * column of row n is 35 - n, so code 65 maps to 35 and code 57 maps to 0.
     */
    static final int[][] table = new int[36][2];

    static {
        for (int i = 0, k = 25; i < 26; i++, k--)
            table[i][0] = 90 - k;
        for (int j = 26, k = 9; j < 36; j++, k--)
            table[j][0] = 57 - k;
        for (int n = 0, code = 35; n < 36; n++, code--)
            table[n][1] = code;
    }

    public static void main(String[] args) {

        String orgCode = "9911100026";
        String inputOrgCode = orgCode.charAt(2) + "" + orgCode.charAt(9);
        System.out.println("input orgcd :" + inputOrgCode);
        KFTCEncryption k = new KFTCEncryption();
        String enc = k.encPwd(inputOrgCode, "TESTUSER", "000000");
        System.out.println(enc);
        for (int[] ints : table) {
            System.out.println((char) ints[0] + "," + ints[1]);
        }
    }

    // 기관코드 77 고정으로 키를 구성하여 암호화
    public String encPwd(String id, String pwd) {
        String p = makePlain(pwd.toUpperCase());

        // With 77 the key is 2 + 6 + 8 = 16 characters long. id must have at least 8 characters,
        // or substring throws.
        String k = makeKey(77, id.toUpperCase());

        int[] pArr = makeIntArr(p);
        int[] kArr = makeIntArr(k);

        int[] encArr = new int[16];
        for (int i = 0; i < 16; i++) {
            encArr[i] = pArr[i] + kArr[i];
        }

        return makeEncPwd(encArr);
    }

    public String encPwd(String orgcd, String id, String pwd) {
        String p = makePlain(pwd.toUpperCase());
        // parseInt drops leading zeros, so "05" gives a 15-character key and the last key slot
        // stays 0.
        String k = makeKey(Integer.parseInt(orgcd), id.toUpperCase());
        int[] pArr = makeIntArr(p);
        int[] kArr = makeIntArr(k);
        int[] encArr = new int[16];
        for (int i = 0; i < 16; i++) {
            encArr[i] = pArr[i] + kArr[i];
        }
        print("암호:", encArr);

        return makeEncPwd(encArr);
    }

    /**
     * Uses the first and last characters of bankCd as the key prefix. For "9911100026" that is
     * "96".
     */
    public String encPwdCMSTA(String bankCd, String id, String pwd) {
        String p = makePlain(pwd.toUpperCase());
        String k = makeKey(bankCd, id.toUpperCase());
        int[] pArr = makeIntArr(p);
        int[] kArr = makeIntArr(k);
        int[] encArr = new int[16];
        for (int i = 0; i < 16; i++) {
            encArr[i] = pArr[i] + kArr[i];
        }
        print("암호:", encArr);

        return makeEncPwd(encArr);
    }

    private void print(String desc, int[] arr) {
        System.out.println(desc);
        for (int j : arr) {
            System.out.print(j + " ");
        }
        System.out.println();
    }

    private String makeEncPwd(int[] encArr) {
        StringBuilder sb = new StringBuilder();
        for (int j : encArr) {
            // Each sum is between 0 and 70. For example, 35 + 35 = 70 and 70 % 36 = 34.
            sb.append(findChar(j % 36));
        }
        return sb.toString();
    }

    private int[] makeIntArr(String text) {
        int[] ret = new int[16];
        // Characters not in the table, such as lower case, map to 0. That is why inputs are
        // upper-cased first. Text longer than 16 characters would overflow the array.
        for (int i = 0; i < text.length(); i++) {
            ret[i] = find(text.charAt(i));
        }
        return ret;
    }

    private char findChar(int num) {
        char ret = 0;
        for (int[] ints : table) {

            if (ints[1] == num) {
                ret = (char) ints[0];
                break;
            }
        }
        return ret;
    }

    private int find(char c) {
        int ret = 0;
        for (int[] ints : table) {
            if (ints[0] == c) {
                ret = ints[1];
                break;
            }
        }
        return ret;
    }

    private String makeKey(int bankCd, String id) {
        return (bankCd + DateFormatUtils.format(new Date(), "yyMMdd") + id.substring(0, 8));
    }

    private String makeKey(String bankCd, String id) {
        String cd = bankCd.substring(0, 1) + bankCd.substring(bankCd.length() - 1, bankCd.length());
        return (cd + DateFormatUtils.format(new Date(), "yyMMdd") + id.substring(0, 8));
    }

    private String makePlain(String pwd) {
        // A 6-character password gives multi 2 and mod 4, so "ABCDEF" becomes "ABCDEFABCDEFABCD".
        // A password over 16 characters gives multi 0 and mod 16, so it is cut to 16 characters.
        // An empty password throws ArithmeticException.
        int mod = 16 % pwd.length();
        int multi = 16 / pwd.length();
        StringBuilder p = new StringBuilder();
        for (int i = 0; i < multi; i++) {
            p.append(pwd);
        }
        if (mod > 0)
            p.append(pwd.substring(0, mod));
        return p.toString();
    }


}
