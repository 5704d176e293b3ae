package cn.tellerex.common.utils;

import cn.tellerex.common.exception.CommonExceptions;

/**
 * 参数断言工具
 */
public class AssertUtils {
    private AssertUtils() {
    }

    /**
     * 对象为空时抛出IllegalArgumentException，消息带上错误类型和说明
     */
    public static void notNull(Object object, CommonExceptions error, String message) {
        if (object == null) {
            throw new IllegalArgumentException(error + ": " + message);
        }
    }
}
