package cn.tellerex.common.exception;

/**
 * 通用错误类型
 */
public enum CommonExceptions {
    /**
     * 参数错误
     */
    PARAM_ERROR
}
