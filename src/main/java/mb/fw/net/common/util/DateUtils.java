/*
 * Static helpers that format the current time as fixed-width digit strings through
 * DateFormatUtils.
 */
package mb.fw.net.common.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 현재 시각 문자열.
 */
public class DateUtils {

    /**
     * yyyyMMddHHmmssSSS (17자리)
     */
    public static String today17() {
        // Each call reads the clock once and uses the default time zone; with equal width, two
        // 17-digit values sort as text in time order.
        return DateFormatUtils.format(new Date(), "yyyyMMddHHmmssSSS");
    }

    /**
     * yyyyMMddHHmmss (14자리)
     */
    public static String today14() {
        return DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
    }

    /**
     * MMddHHmmss (10자리)
     */
    public static String todayMMddHHmmss() {
        return DateFormatUtils.format(new Date(), "MMddHHmmss");
    }
}
