/*
 * Supplies the value getResource returns once its retries fail.
 */
package cn.tellerex.component.sdk.oauth2.client.bean;

/**
 * 结果降级处理器
 */
public interface Fallback<T> {
    T fallback();
}
