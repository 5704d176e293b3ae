package cn.tellerex.common.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具
 */
public class DateUtils {
    private DateUtils() {
    }

    /**
     * a减去b相差的整分钟数
     */
    public static long subMinutes(Date a, Date b) {
        return TimeUnit.MILLISECONDS.toMinutes(a.getTime() - b.getTime());
    }

    /**
     * date往前推seconds秒的时间，seconds为负数时往后推
     */
    public static Date getDateOfSecondsBack(int seconds, Date date) {
        return new Date(date.getTime() - TimeUnit.SECONDS.toMillis(seconds));
    }
}
