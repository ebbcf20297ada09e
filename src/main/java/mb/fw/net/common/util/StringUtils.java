/*
 * Treats null, an empty string and the literal text "null" all as empty.
 */
package mb.fw.net.common.util;

public class StringUtils {

    public static boolean isEmpty(String cs) {
        if(cs != null && cs.equals("null")) {
            return true;
        }
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }
}
